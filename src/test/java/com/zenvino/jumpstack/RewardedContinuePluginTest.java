/*
 * Checks RewardedContinue's show and cancel against the ad SDK stubs, where a load answers later
 * on the main looper and showing grants the reward then dismisses, so a show settled without
 * interruption resolves earned true.
 */
package com.zenvino.jumpstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvino.jumpstack.host.Host;

import org.junit.Test;

public class RewardedContinuePluginTest extends AppTest {
    @Test
    public void showResolvesEarnedOnceTheAdIsDismissed() throws Exception {
        assertTrue(resolved(call("RewardedContinue", "show", "{}")).getBoolean("earned"));
    }

    @Test
    public void aSecondShowWhileTheFirstIsOpenIsRejected() throws Exception {
        // The first show stays open until the app settles; a second show posted meanwhile is
        // rejected, and the settling it triggers completes the first as earned.
        String first = post("RewardedContinue", "show", "{}");
        assertEquals("An ad is already opening.", rejected(call("RewardedContinue", "show", "{}")));
        assertTrue(resolved(answer(first)).getBoolean("earned"));
    }

    @Test
    public void cancelBeforeTheAdLoadsSettlesTheShowAndDropsTheLateAd() throws Exception {
        // One full show runs first; the next is posted but not settled, so cancel settles it as
        // not earned, and the single answer shows the ad that loads afterwards adds nothing.
        call("RewardedContinue", "show", "{}");
        String show = post("RewardedContinue", "show", "{}");
        resolved(call("RewardedContinue", "cancel", "{}"));
        assertEquals(1, answers(show).size());
        assertFalse(resolved(answer(show)).getBoolean("earned"));
    }

    @Test
    public void cancelWithNoAdOpenOnlyResolves() throws Exception {
        resolved(call("RewardedContinue", "cancel", "{}"));
        // With nothing open, cancel's own answer is the only message sent to the web layer.
        assertEquals(1, activity.toWeb.size());
    }

    @Test
    public void closingTheGameRejectsTheOpenShow() throws Exception {
        String show = post("RewardedContinue", "show", "{}");
        // Destroying the activity before the load answers rejects the open show.
        controller.pause().stop().destroy();
        Host.settle();
        assertEquals("The game was closed. Start a new run.", rejected(answer(show)));
    }
}
