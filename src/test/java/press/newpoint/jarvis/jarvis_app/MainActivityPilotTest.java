package press.newpoint.jarvis.jarvis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static press.newpoint.jarvis.jarvis_app.Helpers.await;
import static press.newpoint.jarvis.jarvis_app.Helpers.dart;

import android.app.Application;
import android.app.job.JobScheduler;

import appserver.AppServer;
import devicekeystore.AndroidKeyStoreProvider;
import io.flutter.plugin.common.BinaryMessenger;

import java.time.ZoneId;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** MainActivity in the pilot build: the "mira/pilot" session and the zone sent to the server. */
@RunWith(PilotRunner.class)
public class MainActivityPilotTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppServer server;
    private BinaryMessenger dart;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        server = new AppServer();
        app.getSharedPreferences("jarvis_api", 0).edit().putString("base", server.base()).commit();
        dart = dart(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @After
    public void stopServer() {
        server.close();
    }

    private BinaryMessenger.Reply pilot(String method, Object args) {
        BinaryMessenger.Reply reply = dart.call("mira/pilot", method, args);
        assertTrue(reply.done && reply.implemented);
        return reply;
    }

    private static Map<String, Object> session(String account) {
        return Map.of("account_id", account, "access_token", "tok-" + account,
                "expires_at", System.currentTimeMillis() + 3_600_000L);
    }

    @Test
    public void keepsThePilotSession() {
        assertEquals(true, pilot("isPilotApp", null).value);
        String id = (String) pilot("getInstallationId", null).value;
        assertTrue(id.matches("[0-9a-f]{32}"));
        assertEquals(id, pilot("getInstallationId", null).value);
        assertNull(pilot("getAccessToken", null).value);

        Map<String, Object> session = session("a1");
        pilot("saveSession", session);
        assertEquals(session, pilot("getSession", null).value);
        assertEquals("tok-a1", pilot("getAccessToken", null).value);
        // Another account cannot replace it; expiring takes the session's own token.
        assertEquals("pilot", pilot("saveSession", session("a2")).errorCode);
        pilot("expireSession", "tok-a2");
        assertEquals("tok-a1", pilot("getAccessToken", null).value);
        pilot("expireSession", "tok-a1");
        assertNull(pilot("getAccessToken", null).value);
        assertNull(pilot("getSession", null).value);
    }

    @Test
    public void sendsTheDeviceZoneUntilTheServerTakesIt() throws Exception {
        pilot("saveSession", session("a1"));
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // A server error leaves it to the wake sync job.
        server.answer("/api/device/timezone", 503, "{}");
        assertTrue(dart.call("jarvis/calendar", "syncDeviceZone", null).done);
        await(() -> jobs.getPendingJob(WakeSyncJob.JOB_ID) != null);
        AppServer.Request request = server.requests.get(0);
        assertEquals("/api/device/timezone", request.path);
        assertEquals("Bearer tok-a1", request.authorization);
        assertEquals(ZoneId.systemDefault().getId(), new JSONObject(request.body).getString("timezone"));

        jobs.cancelAll();
        server.answer("/api/device/timezone", 200, "{}");
        dart.call("jarvis/calendar", "syncDeviceZone", null);
        await(() -> ZoneId.systemDefault().getId().equals(
                app.getSharedPreferences("jarvis_wake_actions", 0).getString("synced_zone", null)));
        assertEquals(2, server.requests.size());
        assertNull(jobs.getPendingJob(WakeSyncJob.JOB_ID));
    }
}
