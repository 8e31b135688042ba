/*
 * Contract for controllers that open a separate window chosen by name.
 */
package com.selsavio.ui;

import org.jetbrains.annotations.NotNull;

public interface SeparateWindowController {
    public void openWindow(@NotNull String windowName);
}
