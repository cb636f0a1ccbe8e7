/*
 * Compares a target text with an expected text under a named strategy, and makes random ids from
 * UUIDs with the dashes removed.
 */
package com.teldalor.android.utils;

import java.util.UUID;

public class TextMatcher {
    public static boolean matchesText(String matchingStrategy, String targetText, String expectedText) {
        if (targetText == null) return false;
        // A null target returns false first; a null strategy throws NullPointerException from the
        // switch; an unknown strategy falls back to exact equals.
        return switch (matchingStrategy) {
            case "text_starts_with" -> targetText.startsWith(expectedText);
            case "text_ends_with" -> targetText.endsWith(expectedText);
            case "text_contains" -> targetText.contains(expectedText);
            case "text_equals_ignore_case" -> targetText.equalsIgnoreCase(expectedText);
            case "text_equals" -> targetText.equals(expectedText);
            default -> targetText.equals(expectedText);
        };
    }

    /**
     * Generate a random id: a UUID value with dashes removed.
     */
    public static String randomId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
