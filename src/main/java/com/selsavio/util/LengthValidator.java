/*
 * Checks text length for a JFace input dialog: null accepts the text, and any other return is the
 * error message. Both bounds are inclusive, so with 3 and 10, lengths 3 and 10 pass while 2 fails.
 */
package com.selsavio.util;

import org.eclipse.jface.dialogs.IInputValidator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LengthValidator implements IInputValidator {
    private final int minLength;
    private final int maxLength;

    public LengthValidator(int minLength, int maxLength){
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    @Nullable
    public String isValid(@NotNull String newText) {
        int len = newText.length();
        if (len < minLength) {
            return "Must be at least " + minLength + " characters.";
        } else if (len > maxLength) {
            return "Must be at most " + maxLength + " characters.";
        } else {
            return null;
        }
    }
}
