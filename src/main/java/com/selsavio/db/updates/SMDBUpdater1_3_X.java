/*
 * Fixes the major version at 13 both before and after an update, so the subclasses in this series
 * change only the minor version.
 */
package com.selsavio.db.updates;

import com.selsavio.db.SMDBUpdater;

public abstract class SMDBUpdater1_3_X extends SMDBUpdater {
    @Override
    public int getMajorVersionPreUpdate() {
        return 13;
    }

    @Override
    public int getMajorVersionPostUpdate() {
        return 13;
    }
}
