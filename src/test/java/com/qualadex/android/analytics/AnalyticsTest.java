/*
 * Checks that event names map to the same Firebase names under any default locale; Turkish
 * lowercases "I" to a dotless "ı".
 */
package com.qualadex.android.analytics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/**
 * The names that events and their properties are given for Firebase.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void namesAreTheSameWhateverTheDevicesLanguage() {
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("tr", "TR"));
            assertEquals("viewed_dashboard_item", Analytics.getFirebaseEventValidValue("Viewed Dashboard Item", true));
        } finally {
            // Restored so later tests in the same JVM run under the usual locale.
            Locale.setDefault(locale);
        }
    }
}
