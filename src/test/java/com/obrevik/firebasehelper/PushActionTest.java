/*
 * Checks what tapping a push button does, through both routes: NotificationTrampolineActivity and
 * PushActionReceiver. Before each test the app is launched and a local server is started; it
 * answers every request with an empty body and records "METHOD path" in hits. A tap is expected to
 * ping the end point once, open the app URL or else the fallback URL, leave no notification shown,
 * and close the shade. Other tests cover a 204 answer, end points that are not HTTP, and the
 * fallback when nothing handles the app URL.
 */
package com.obrevik.firebasehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.obrevik.Host;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.LongSupplier;

@RunWith(RobolectricTestRunner.class)
public class PushActionTest {
    /**
     * Synchronized because the server thread adds hits while the test thread reads them.
     */
    private final List<String> hits = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Host.launch();
        // An empty array gives status 200 with length 0; Host.server answers 204 only when the
        // body is null.
        server = Host.server(hits, new byte[0]);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Builds the extras a button carries: n_id "42" matches the notification the receiver test
     * posts, end is the ping target, a_url the app link and d_url the fallback.
     */
    private Intent tap(Class<?> target, String endPoint) {
        return new Intent(Host.app(), target).putExtra("n_id", "42").putExtra("end", endPoint)
                .putExtra("a_url", "game://collect").putExtra("d_url", "https://example.org/collect");
    }

    /**
     * Waits at most ten seconds for the ping. It then requires that it was the only request, that
     * the next started activity views url, that nothing is shown, and that the last broadcast
     * closes system dialogs.
     */
    private void assertOpenedClearedAndClosed(String url) throws Exception {
        Host.await(() -> hits.contains("GET /collect"));
        assertEquals(Collections.singletonList("GET /collect"), hits);
        assertEquals(url, shadowOf(Host.app()).getNextStartedActivity().getDataString());
        assertEquals(0, Host.shown().length);
        List<Intent> broadcasts = shadowOf(Host.app()).getBroadcastIntents();
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void tappingAPushButtonOpensTheTrampolineThatPingsOpensAndClears() throws Exception {
        Host.background();
        // Sends a background push with one action whose end point is this test's /collect.
        Robolectric.setupService(PushNotificationHelper.class).onMessageReceived(PushNotificationHelperTest.message(
                "actns", "[{\"d_nm\":\"Collect\",\"end\":\"" + Host.url(server, "/collect") + "\",\"a_url\":\"game://collect\",\"d_url\":\"https://example.org\"}]"));
        PushNotificationHelperTest.onlyNotification().actions[0].actionIntent.send();

        // Sending the action only records the start; the next line builds the trampoline with
        // setup() so its code runs.
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(NotificationTrampolineActivity.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(NotificationTrampolineActivity.class, started).setup();
        assertOpenedClearedAndClosed("game://collect");
    }

    @Test
    public void theReceiverBelowAndroid12DoesTheSame() throws Exception {
        // Posts notification 42 first, matching the n_id extra, so the receiver has a shown
        // notification to remove.
        Host.app().getSystemService(NotificationManager.class).notify(42, new Notification.Builder(Host.app(), "push")
                .setSmallIcon(Host.id("ic_small_icon", "drawable")).build());
        Host.app().sendBroadcast(tap(PushActionReceiver.class, Host.url(server, "/collect")));
        assertOpenedClearedAndClosed("game://collect");
    }

    @Test
    public void aPingAnsweredWithNoContentIsOnlyLogged() throws Exception {
        // A null body makes this server answer 204 without content; it shares hits with the
        // default server.
        HttpServer noContent = Host.server(hits, null);
        try {
            Robolectric.buildActivity(NotificationTrampolineActivity.class, tap(NotificationTrampolineActivity.class,
                    Host.url(noContent, "/collect"))).setup();
            Host.app().sendBroadcast(tap(PushActionReceiver.class, Host.url(noContent, "/collect")));
            // Counts PUSH log lines that report a 204 success; one from each route gives the
            // expected 2.
            LongSupplier logged = () -> ShadowLog.getLogsForTag("PUSH").stream().filter(log -> log.msg.contains("API success : 204")).count();
            Host.await(() -> logged.getAsLong() == 2);
            assertEquals(2, logged.getAsLong());
        } finally {
            noContent.stop(0);
        }
    }

    @Test
    public void onlyHttpEndPointsArePinged() {
        // The trampoline gets an ftp end point and the receiver gets none; no PingEndpoint line
        // may be logged for either.
        Robolectric.buildActivity(NotificationTrampolineActivity.class, tap(NotificationTrampolineActivity.class,
                "ftp://127.0.0.1/collect")).setup();
        Host.app().sendBroadcast(tap(PushActionReceiver.class, null));
        // Idles once so that any work posted by the two routes has run before the logs are
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("PUSH").stream().noneMatch(log -> log.msg.contains("PingEndpoint")));
    }

    @Test
    public void theDefaultUrlOpensWhenNothingHandlesTheAppUrl() throws Exception {
        shadowOf(Host.app()).checkActivities(true);
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(browser, web);

        Robolectric.buildActivity(NotificationTrampolineActivity.class, tap(NotificationTrampolineActivity.class,
                Host.url(server, "/collect"))).setup();
        assertOpenedClearedAndClosed("https://example.org/collect");
    }
}
