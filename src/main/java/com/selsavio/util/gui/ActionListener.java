/*
 * Callback interface that receives a user action together with an arbitrary data object.
 */
package com.selsavio.util.gui;

public interface ActionListener {
    public void userAction(Object data);
}
