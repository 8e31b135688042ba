/*
 * Holds one tax state's name, abbreviation, enabled flag and rate. Name and abbreviation are fixed
 * at construction, while the enabled flag and rate can change later through their setters.
 */
package com.selsavio.tax;

import org.jetbrains.annotations.NotNull;

/**
 * StateData stores all the data for each state rate setting
 */
public class StateData {

    private String state;
    private String abbv;
    private boolean enabled;
    private double rate;

    public StateData(String state, String abbv, boolean enabled, double rate) {
        this.state = state;
        this.abbv = abbv;
        this.enabled = enabled;
        this.rate = rate;
    }

    public String getState() {
        return state;
    }

    public String getAbbv() {
        return abbv;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public double getRate() {
        return rate;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    @NotNull
    public Object[] getDataAsRow() {
        // The row order is enabled, state, abbreviation, rate, so any code that reads the row by
        // index depends on this order.
        return new Object[]{enabled, state, abbv, rate};
    }
}
