/*
 * Builds a table from each SentryLevel ordinal to a case number from 1 to 5, so code can switch on
 * levels by array index. A level missing from the loaded Sentry library raises NoSuchFieldError,
 * which is skipped, and its entry stays 0.
 */
package vn.valrovo.sdk.affiliate.utils;

import io.sentry.SentryLevel;

public abstract class SentryLevelSwitchMap {
    // Maps each SentryLevel ordinal to its switch case index.
    public static final int[] $SwitchMap$io$sentry$SentryLevel;

    static {
        // Sized from values() so that every ordinal indexes safely, and any level not listed below
        // reads 0.
        int[] levels = new int[SentryLevel.values().length];
        try {
            levels[SentryLevel.DEBUG.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            levels[SentryLevel.INFO.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            levels[SentryLevel.WARNING.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            levels[SentryLevel.ERROR.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
        try {
            levels[SentryLevel.FATAL.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {}
        $SwitchMap$io$sentry$SentryLevel = levels;
    }
}
