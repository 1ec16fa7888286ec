/*
 * Holds the text MessageFormatter produced; the text is null when the pattern was null.
 */
package com.dalrovex.utils.logger.helpers;

public class FormattingTuple {
    private final String message;

    public FormattingTuple(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
