/*
 * Checks under Robolectric, with no experiment running, that each helper gives its fallback: the
 * passed id and count back as a one-entry map, false, null, and the text "null" in the map of all
 * values.
 */
package com.qualadex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ApptimizeHelperTest {

    @Test
    public void variablesAnswerTheirDefaultsWithNoExperimentRunning() {
        Context context = ApplicationProvider.getApplicationContext();
        assertEquals(Collections.singletonMap("7", 3), ApptimizeHelper.getPreferredPOIds(context, "7", 3));
        assertFalse(ApptimizeHelper.enableShareFreeTrial(context));
        // The result is null, not false: the rate-limit flag is left unset when no experiment
        // answers it.
        assertNull(ApptimizeHelper.isRateLimitEnabled(context));
        assertEquals("null", ApptimizeHelper.getAllApptimizeValues(context).get("rate_limit_cycle_credits"));
    }
}
