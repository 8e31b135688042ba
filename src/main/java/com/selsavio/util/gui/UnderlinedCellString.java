/*
 * Wraps a cell string so toString yields it as blue, underlined HTML markup, inserted as is.
 */
package com.selsavio.util.gui;

import org.jetbrains.annotations.NotNull;

public class UnderlinedCellString {
    String content;

    public UnderlinedCellString(String s) {
        this.content=s;
    }

    @Override
    @NotNull
    public String toString() {
        return "<HTML><U><FONT COLOR=\"BLUE\">"+content+"</FONT></U></HTML>";
    }
}
