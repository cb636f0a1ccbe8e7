package com.teldalor.android.accessibility;

import java.util.UUID;

public class DeviceIdProvider {
    /**
     * Matches the given text to the target according to the method.
     *
     * @param method The comparison mode.
     * @param text   The string to test.
     * @param target The target string to be matched.
     * @return true or false.
     */
    public static boolean matchText(String method, String text, String target) {
        // A null text never matches.
        if (text == null) return false;

        // Unknown methods fall back to exact equality. A null method throws here, and a null
        // target throws in every mode except the two equals modes, which return false.
        switch (method) {
            case "text_starts_with":
                return text.startsWith(target);
            case "text_ends_with":
                return text.endsWith(target);
            case "text_contains":
                return text.contains(target);
            case "text_equals":
                return text.equals(target);
            case "text_equals_ignore_case":
                return text.equalsIgnoreCase(target);
            default:
                return text.equals(target);
        }
    }

    /**
     * Returns 32 lowercase hex characters, which is a random UUID with its four hyphens removed.
     */
    public static String randomId() {
        return UUID.randomUUID()
                .toString()
                .replace("-", "");
    }

}
