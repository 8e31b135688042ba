package com.selsavio.cordage.util;

/**
 * Base of the progress dialogs that run an {@link SProgressThread}.
 */
public abstract class CoreSProgressDialog implements SProgressDialogInterface {
}
