/*
 * Checks MainActivity's start-up: the window keeps the screen on and lets hidden system bars
 * return only briefly on a swipe, and one call on each of the four plugins resolves, which fails
 * if any plugin is not registered with the bridge.
 */
package com.zenvino.jumpstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowInsetsController;
import android.view.WindowManager;

import org.junit.Test;

public class MainActivityTest extends AppTest {
    @Test
    public void startBuildsTheBridgeWithTheFourPluginsKeepsTheScreenOnAndHidesTheBars() throws Exception {
        // FLAG_KEEP_SCREEN_ON is one bit of the window flags, so a nonzero AND means it is set.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                activity.getWindow().getInsetsController().getSystemBarsBehavior());
        assertFalse(resolved(call("PlayBilling", "catalog", "{}")).getBoolean("configured"));
        assertFalse(resolved(call("CloudSession", "get", "{}")).has("token"));
        assertFalse(resolved(call("RaidNotifications", "status", "{}")).getBoolean("enabled"));
        assertTrue(call("RewardedContinue", "cancel", "{}").getBoolean("success"));
    }
}
