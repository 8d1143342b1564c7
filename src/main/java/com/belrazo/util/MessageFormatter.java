package com.belrazo.util;

/**
 * Fills "{}" placeholders for Log; hands on to slf4j's formatter.
 */
public class MessageFormatter {
    public static FormattingTuple arrayFormat(String messagePattern, Object[] argArray) {
        return new FormattingTuple(org.slf4j.helpers.MessageFormatter.arrayFormat(messagePattern, argArray));
    }
}
