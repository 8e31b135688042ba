/*
 * Fixes the major version at 14 both before and after update; each subclass supplies only its
 * minor step.
 */
package com.selsavio.db.updates;

import com.selsavio.db.SMDBUpdater;

public abstract class SMDBUpdater1_4_X extends SMDBUpdater {
    public int getMajorVersionPreUpdate() {
        return 14;
    }

    public int getMajorVersionPostUpdate() {
        return 14;
    }
}
