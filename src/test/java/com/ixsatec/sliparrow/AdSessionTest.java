/*
 * Checks how GameActivity handles ads by calling its JavaScript bridge and reading, in order, the
 * events that PageEvents recorded for the page, or the JSON that getStatus returns. Each test sets
 * controller and bridge through launch, or sets them itself, because close and every helper read
 * them. Work that the activity posts to the main looper runs only when idle or advance drives that
 * looper. advance moves the looper clock forward, so the expiry and spacing rules are tested
 * without real waiting.
 */
package com.ixsatec.sliparrow;

import static com.ixsatec.sliparrow.Launcher.bridge;
import static com.ixsatec.sliparrow.Launcher.events;
import static com.ixsatec.sliparrow.Launcher.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdSessionTest {
    private ActivityController<GameActivity> controller;
    private GameActivity.Bridge bridge;

    @After public void close() {
        controller.pause().stop().destroy();
    }

    private void launch() {
        controller = Launcher.start();
        // bridge returns the page's JavaScript interface as an Object, so it is cast to reach its
        // methods.
        bridge = (GameActivity.Bridge) bridge(controller.get());
        // Runs the work queued during launch, so the launch events are already in the list when a
        // test starts.
        idle();
    }

    private List<JSONObject> received() {
        return events(controller.get()).received;
    }

    private JSONObject last() {
        // Throws if the page has received no events yet.
        return received().get(received().size() - 1);
    }

    private static void advance(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Completes a stage and tells whether an interstitial showed: its dismissal publishes the status. */
    private boolean stageShowsInterstitial() {
        // The count is taken before the stage completes, so any event published during the call or
        // the idle that follows makes the result true.
        int before = received().size();
        bridge.stageComplete();
        idle();
        return received().size() > before;
    }

    @Test public void consentAtLaunchLetsAdsLoad() throws Exception {
        launch();
        // The first event is published at launch and shows ads not ready, while getStatus after
        // the idle shows them ready, so loading finishes only once the looper runs.
        assertFalse(received().get(0).getBoolean("adsReady"));
        JSONObject status = new JSONObject(bridge.getStatus());
        assertTrue(status.getBoolean("adsReady"));
        assertTrue(status.getBoolean("rewardReady"));
        assertTrue(status.getBoolean("privacyRequired"));
    }

    @Test public void aShownRewardedAdEarnsItsRewardAndLoadsAgain() throws Exception {
        launch();
        bridge.reward("life", "r1");
        // Both requests are made before the looper runs, so r2 fails at once and its reward event
        // comes first, while r1 is earned only after idle.
        bridge.reward("hint", "r2");
        idle();
        List<JSONObject> rewards = events(controller.get()).ofType("reward");
        assertEquals("r2", rewards.get(0).getString("requestId"));
        assertFalse(rewards.get(0).getBoolean("earned"));
        assertEquals("A rewarded ad is unavailable right now.", rewards.get(0).getString("message"));
        assertEquals("r1", rewards.get(1).getString("requestId"));
        assertTrue(rewards.get(1).getBoolean("earned"));
        // After the shown ad, rewardReady is true again, so another rewarded ad finished loading.
        assertTrue(new JSONObject(bridge.getStatus()).getBoolean("rewardReady"));
    }

    @Test public void aRewardRequestMustNameAKnownKindAndAnId() throws Exception {
        launch();
        // Each request is malformed in one way: an unknown kind, an empty id, a null id and an id
        // of 151 characters.
        String[][] requests = {{"gold", "r1"}, {"life", ""}, {"skip", null}, {"pulse", "x".repeat(151)}};
        for (String[] request : requests) {
            bridge.reward(request[0], request[1]);
            idle();
            assertEquals("notice", last().getString("type"));
            assertEquals("This reward request could not be read.", last().getString("message"));
        }
    }

    @Test public void aLoadedAdExpiresAfterFiftyFiveMinutes() throws Exception {
        launch();
        advance(Duration.ofMinutes(55));
        bridge.reward("life", "r1");
        idle();
        // The test expects the reward event to be third from last, with the last event showing
        // rewardReady again after a reload.
        JSONObject reward = received().get(received().size() - 3);
        assertEquals("reward", reward.getString("type"));
        assertFalse(reward.getBoolean("earned"));
        assertTrue(last().getBoolean("rewardReady"));
    }

    @Test public void anInterstitialFollowsEveryThirdStageTwoMinutesApart() {
        launch();
        // Stages 1 and 2 show nothing and stage 3 shows one; stages 4 to 6 show nothing because
        // less than two minutes have passed, and once the clock advances two minutes, stage 7
        // shows one.
        assertFalse(stageShowsInterstitial());
        assertFalse(stageShowsInterstitial());
        assertTrue(stageShowsInterstitial());
        assertFalse(stageShowsInterstitial());
        assertFalse(stageShowsInterstitial());
        assertFalse(stageShowsInterstitial());
        advance(Duration.ofMinutes(2));
        assertTrue(stageShowsInterstitial());
    }

    @Test public void aRewardedAdAlsoHoldsInterstitialsBackTwoMinutes() {
        launch();
        bridge.reward("life", "r1");
        idle();
        stageShowsInterstitial();
        stageShowsInterstitial();
        // After the rewarded ad, the third stage is held back; at 119 seconds the next stage still
        // is, and at exactly 120 seconds one shows.
        assertFalse(stageShowsInterstitial());
        advance(Duration.ofSeconds(119));
        assertFalse(stageShowsInterstitial());
        advance(Duration.ofSeconds(1));
        assertTrue(stageShowsInterstitial());
    }

    @Test public void privacyOptionsOpenOnceConsentInformationArrives() throws Exception {
        // Only created, not started, so no consent information has arrived and privacy just
        // reports that choices are up to date.
        controller = Robolectric.buildActivity(GameActivity.class).create();
        bridge = (GameActivity.Bridge) bridge(controller.get());
        bridge.privacy();
        assertEquals("Privacy choices are up to date.", last().getString("message"));

        controller.start().resume();
        idle();
        int before = received().size();
        bridge.privacy();
        idle();
        List<JSONObject> after = received().subList(before, received().size());
        assertFalse(after.get(0).getBoolean("rewardReady"));
        // Reopening privacy drops rewardReady to false in the first new event, and the reload that
        // follows sets it back to true.
        assertTrue(last().getBoolean("rewardReady"));
    }

    @Test public void loadsStartedBeforeAConsentChangeAreDropped() {
        launch();
        bridge.reward("life", "r1");
        bridge.privacy();
        int before = received().size();
        idle();
        int rewardReadyEvents = 0;
        for (JSONObject event : received().subList(before, received().size())) {
            // optBoolean gives false when an event has no rewardReady field, so only events that
            // report it as true are counted.
            if (event.optBoolean("rewardReady")) rewardReadyEvents++;
        }
        // Both calls happen before the looper runs, and the test expects a single rewardReady
        // event afterwards.
        assertEquals(1, rewardReadyEvents);
    }
}
