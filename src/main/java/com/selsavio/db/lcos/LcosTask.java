/*
 * Base class for LCOS background tasks that adds a per-field pause, which subclasses sleep between
 * fields; the speed setters switch it between 1500 and 0.
 */
package com.selsavio.db.lcos;

import com.selsavio.cordage.base.Task;

public abstract class LcosTask extends Task {
    public final static long NORMAL_SPEED = 1500;
    public final static long FAST_SPEED = 0;

    /**
     * Read by the view controller to select the matching speed radio button.
     */
    public long perFieldPause = NORMAL_SPEED;

    protected LcosTask(String name) {
        super(name);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Public methods
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public void setNormalSpeed() {
        perFieldPause = NORMAL_SPEED;
    }

    public void setFastSpeed() {
        perFieldPause = FAST_SPEED;
    }
}
