package com.selsavio.db.relocationwizard;

/**
 * Removes the old database data directory; exits with 0 on success and 1 otherwise.
 */
public class RemoveOldDatabaseDir {

    /**
     * Exit status is 0 when the old directory was removed and 1 otherwise.
     */
    public static void main( String[] args ) {
        RelocationModel m = new RelocationModel();
        if( m.removeOldDir() ) {
            System.exit( 0 );
        } else {
            System.exit( 1 );
        }
    }
}
