package com.selsavio.plugins.modules.sps.ui;

/**
 * Holds the place of the SPS account set-up, whose resources (the set-up help, help.html) other
 * store modules read relative to this class.
 */
public class SPSAccountCreateViewController {
}
