package com.belrazo.util;

/**
 * A formatted log message and the throwable found among its arguments, if any.
 */
public class FormattingTuple {
    private final org.slf4j.helpers.FormattingTuple tuple;

    FormattingTuple(org.slf4j.helpers.FormattingTuple tuple) {
        this.tuple = tuple;
    }

    public String getMessage() {
        return tuple.getMessage();
    }

    public Throwable getThrowable() {
        return tuple.getThrowable();
    }
}
