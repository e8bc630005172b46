/*
 * Robolectric tests that drive FenvabexTracking, either through calls or through activity
 * lifecycles, and check what it posts to the mock servers that TestServers provides. Each test
 * gets new servers in setUp. tearDown stops them and resets the static debug and device-id
 * settings, so the next test starts from the defaults. The events helper turns every body received
 * on a path into "actionType sessionFlag". The body helper waits for the first body with a given
 * actionType. md5 builds the value that each tracking post's sign header must carry.
 */
package com.fenvabex.statistics;

import static com.fenvabex.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.fenvabex.AppActivity;
import com.fenvabex.TestServers;
import com.fenvabex.statistics.api.PromoTrackParameters;
import com.fenvabex.statistics.exception.FenvabexTrackException;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private TestServers servers;
    private Application app;

    @Before
    public void setUp() throws Exception {
        servers = new TestServers();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // These settings are static, so leaving them changed would leak into whichever test runs
        // next.
        FenvabexTracking.setDebugModule(false);
        FenvabexTracking.setDeviceIdSource(FenvabexTracking.SOURCE_TYPE_IMEI);
        servers.stop();
    }

    /** The events that reached the path, as "actionType sessionFlag". */
    private List<String> events(String path) throws Exception {
        List<String> events = new ArrayList<>();
        for (String body : servers.bodies(path)) {
            JSONObject json = new JSONObject(body);
            // optInt yields 0 when a body has no sessionFlag, so such an event reads as, for
            // example, "launch 0"; {"actionType":"launch","sessionFlag":-1} gives "launch -1".
            events.add(json.getString("actionType") + " " + json.optInt("sessionFlag"));
        }
        return events;
    }

    private String body(String path, String actionType) throws Exception {
        // Rescans the bodies through waitFor until one with the wanted actionType has arrived, and
        // returns it.
        return waitFor(() -> {
            for (String body : servers.bodies(path)) {
                if (new JSONObject(body).getString("actionType").equals(actionType)) {
                    return body;
                }
            }
            return null;
        });
    }

    private static String md5(String text) throws Exception {
        // Signum 1 makes the digest a positive number, and %032x pads it to 32 hex digits, so a
        // digest whose first byte is 0x0a still yields "0a…" rather than dropping the leading
        // zero.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }

    @Test
    public void theMainActivityIsTrackedWithSessions() throws Exception {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        // The first screen setup must yield exactly three events before the contents are checked.
        waitFor(() -> events("/track/event_pre").size() == 3);
        assertTrue(events("/track/event_pre").containsAll(Arrays.asList("launch -1", "install -1", "sessionIn 1")));
        // Without the forced-group init, no tracking post carries a groupId.
        assertFalse(servers.bodies("/track/").toString().contains("groupId"));

        // With a 300 ms window, the pause/resume pairs add four events. The two pauses give two
        // "sessionOut 1". The quick resume gives another "sessionIn 1". The resume after the 400
        // ms sleep, which outlasts the window, gives "sessionIn 2".
        FenvabexTracking.setSessionContinueMillis(300);
        controller.pause();
        controller.resume();
        controller.pause();
        Thread.sleep(400);
        controller.resume();
        waitFor(() -> events("/track/event_pre").size() == 7);
        List<String> events = events("/track/event_pre");
        // Sorting makes the comparison independent of the order in which the posts arrived.
        Collections.sort(events);
        assertEquals("[install -1, launch -1, sessionIn 1, sessionIn 1, sessionIn 2, sessionOut 1, sessionOut 1]", events.toString());

        Robolectric.buildActivity(AppActivity.class).setup();
        waitFor(() -> events("/track/event_pre").contains("active -1"));
        // Letting the servers settle first means a late duplicate install would be counted; a
        // second screen gives "active" but still only one install.
        TestServers.settle();
        int installs = 0;
        for (String event : events("/track/event_pre")) {
            installs += event.equals("install -1") ? 1 : 0;
        }
        assertEquals(1, installs);
    }

    @Test
    public void forceGroupWaitsFourSecondsForTheGroupId() throws Exception {
        // With this init, nothing is posted until a group id is set, even after another activity
        // is created and destroyed.
        FenvabexTracking.init(app, "key", -1, true);
        // Another screen, such as a splash, closing meanwhile cancels nothing.
        Robolectric.buildActivity(Activity.class).setup().destroy();
        TestServers.settle();
        assertTrue(servers.received.isEmpty());
        FenvabexTracking.setGroupId(7);
        // Advancing the main looper by four seconds releases the held launch, which then carries
        // groupId 7.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(7, new JSONObject(body("/track/event_pre", "launch")).getInt("groupId"));
    }

    @Test
    public void eventsReachTheirPathsSignedWithTheAppKey() throws Exception {
        // An empty key is rejected with FenvabexTrackException.
        assertThrows(FenvabexTrackException.class, () -> FenvabexTracking.init(app, ""));
        FenvabexTracking.init(app, "key");
        FenvabexTracking.trackPurchase("CNY", 6.0, "coin_60");
        FenvabexTracking.trackCustomEvent("level_up", "3");
        // Nine values follow "boss", but the body keeps only v1 to v8, as the v8 and missing-v9
        // assertions show.
        FenvabexTracking.trackCustomEvent(true, "boss", "1", "2", "3", "4", "5", "6", "7", "8", "9");
        FenvabexTracking.trackThirdPlatformPayEvent("place_order", "3");
        FenvabexTracking.trackOuterAdEvent(FenvabexTracking.EVENT_CLICKED, FenvabexTracking.POSITION_BANNER);
        // The ext data keys end up in the body as pictureId, adLocation and videoId, and the MGM
        // position becomes adShowType "moregame_promotion".
        FenvabexTracking.trackPromoAdEvent(new PromoTrackParameters("com.other", FenvabexTracking.SOURCE_PROMO_MGM, "show")
                .putExtData("position", FenvabexTracking.POSITION_MGM_ADS).putExtData("picture.ids", "p1")
                .putExtData("location", "finish").putExtData("video.ids", "v1"));
        FenvabexTracking.trackPromoAdEvent("com.other", FenvabexTracking.SOURCE_PROMO_INTER, "show", "p2", "banner", "home");

        JSONObject purchase = new JSONObject(body("/track/event_pre", "purchase"));
        assertEquals("CNY", purchase.getString("currency"));
        assertEquals(6.0, purchase.getDouble("purchaseCost"), 0);
        assertEquals("coin_60", purchase.getString("purchaseItem"));
        assertEquals("3", new JSONObject(body("/track/event_pre", "level_up")).getString("v1"));
        JSONObject custom = new JSONObject(body("/track/event_custom", "custom"));
        assertEquals("boss", custom.getString("customEvent"));
        assertEquals("8", custom.getString("v8"));
        assertFalse(custom.has("v9"));
        assertEquals("tp_pay", new JSONObject(body("/track/event_pre", "place_order")).getString("actionSource"));
        JSONObject outer = new JSONObject(body("/track/promo", "click"));
        assertEquals("outer", outer.getString("adSource"));
        assertEquals("banner", outer.getString("adShowType"));
        // The promo path gets three bodies: the outer click and the two promo events.
        waitFor(() -> servers.bodies("/track/promo").size() == 3);
        String promos = servers.bodies("/track/promo").toString();
        // This is a raw substring match, so it also fixes the order of the keys in the JSON.
        assertTrue(promos.contains("\"promotedAppId\":\"com.other\",\"adSource\":\"moregame\",\"adShowType\":\"moregame_promotion\",\"pictureId\":\"p1\",\"adLocation\":\"finish\",\"videoId\":\"v1\""));
        assertTrue(promos.contains("\"adSource\":\"inner\",\"adShowType\":\"inter\",\"pictureId\":\"p2\",\"adLocation\":\"home\""));

        // Every post to a /track path must carry sign = md5(body + app key); a body "{}" would
        // need md5("{}key").
        for (RecordedRequest request : servers.received) {
            if (request.getPath().startsWith("/track")) {
                assertEquals(md5(TestServers.body(request) + "key"), request.getHeader("sign"));
            }
        }
    }

    @Test
    public void debugModeSendsToTheDebugSettingAndFailuresAreLogged() throws Exception {
        // Tracking posts are answered with code 500, so the failure must show up in the
        // fenvabex-statistics log with "msg = 500".
        servers.trackCode = 500;
        FenvabexTracking.setDebugModule(true);
        FenvabexTracking.init(app);
        body("/debug/event_pre", "launch");
        waitFor(() -> ShadowLog.getLogsForTag("fenvabex-statistics").toString().contains("Join = /event_pre | actionType = launch | msg = 500"));
        // In debug mode, events go only to the /debug paths.
        assertTrue(servers.bodies("/track").isEmpty());
    }

    @Test
    public void theGoogleAdvertisingIdFailsWithoutPlayServices() throws Exception {
        // Without Play Services, the advertising id cannot be read, so the launch is logged as
        // failed and no request reaches the servers.
        FenvabexTracking.setDeviceIdSource(FenvabexTracking.SOURCE_TYPE_GOOGLE_ADID);
        FenvabexTracking.init(app);
        waitFor(() -> ShadowLog.getLogsForTag("fenvabex-statistics").toString().contains("Track failed. Join = /event_pre | actionType = launch"));
        TestServers.settle();
        assertTrue(servers.received.isEmpty());
    }
}
