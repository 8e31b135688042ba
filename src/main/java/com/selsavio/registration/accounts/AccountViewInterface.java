/*
 * The minimal view contract: a feedback label plus a disposed check to make before using it.
 */
package com.selsavio.registration.accounts;

import com.selsavio.util.gui.FeedbackLabel;

public interface AccountViewInterface {

    FeedbackLabel getFeedbackLabel();

    boolean isDisposed();
}
