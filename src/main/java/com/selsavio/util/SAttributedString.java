package com.selsavio.util;

import java.text.AttributedString;

import org.jetbrains.annotations.NotNull;

/**
 * SAttributedString is extended to provide a string interface.
 *
 */
public class SAttributedString extends AttributedString {
    /**
     * Holds the plain text alongside the attributes because AttributedString offers no way to read
     * its text back as a String.
     */
    String text;

    public SAttributedString(String s) {
        super(s);
        text = s;
    }

    public SAttributedString(@NotNull SAttributedString s) {
        super(s.getIterator());
        text = s.text;
    }

    public SAttributedString(@NotNull SAttributedString s, int startIndex, int endIndex) {
        super(s.getIterator(), startIndex, endIndex);
        // Only the requested range of the source text is kept, so length, indexOf and toString of a
        // substring report the slice.
        text = s.text.substring(startIndex, endIndex);
    }

    public int length() {
        return text.length();
    }

    @NotNull
    public SAttributedString substring(int startIndex, int endIndex) {
        return new SAttributedString(this, startIndex, endIndex);
    }

    public int indexOf(String c, int pos) {
        return text.indexOf(c, pos);
    }

    @Override
    @NotNull
    protected Object clone() throws CloneNotSupportedException {
        return new SAttributedString(this);
    }

    @Override
    public String toString() {
        return text;
    }
}
