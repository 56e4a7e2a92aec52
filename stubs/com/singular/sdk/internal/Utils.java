// Stand-in for the Singular attribution SDK's internal Utils: the checks the app uses.
package com.singular.sdk.internal;

public final class Utils {
    private Utils() {
    }

    public static boolean isEmptyOrNull(String text) {
        return text == null || text.trim().isEmpty();
    }
}
