package app.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import devicekeystore.AndroidKeyStoreProvider;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import press.newpoint.jarvis.jarvis_app.Helpers;
import press.newpoint.jarvis.jarvis_app.MainActivity;
import press.newpoint.jarvis.jarvis_app.PilotRunner;

/** The pilot session: saved, read and expired through "mira/pilot", and the records it refuses. */
@RunWith(PilotRunner.class)
public class SessionStoreTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final BinaryMessenger dart = Helpers.dart(activity);

    @Test
    public void sessionIsSavedReadAndExpired() {
        AndroidKeyStoreProvider.install();
        long expiresAt = System.currentTimeMillis() + 3600000L;
        assertEquals(true, pilot("isPilotApp", null));
        pilot("saveSession", Map.of("account_id", "acc", "access_token", "tok", "expires_at", expiresAt));
        assertEquals("tok", pilot("getAccessToken", null));
        assertEquals(Map.of("account_id", "acc", "access_token", "tok", "expires_at", expiresAt), pilot("getSession", null));
        pilot("expireSession", "another");
        assertEquals("tok", pilot("getAccessToken", null));
        pilot("expireSession", "tok");
        assertNull(pilot("getAccessToken", null));
        assertNull(pilot("getSession", null));
    }

    @Test
    public void outdatedRecordsReadAsNoSessionAndAnotherAccountIsRefused() throws Exception {
        AndroidKeyStoreProvider.install();
        Context ctx = activity.getApplicationContext();
        SessionStore store = SessionStore.instance;
        store.saveSession(ctx, Map.of("account_id", "acc", "access_token", "tok", "expires_at", System.currentTimeMillis() - 1));
        assertNull(store.getAccessToken(ctx));
        store.saveSession(ctx, Map.of("account_id", "acc", "access_token", "tok"));
        assertNull(store.getAccessToken(ctx));
        assertThrows(IllegalStateException.class, () -> store.saveSession(ctx, Map.of("account_id", "other",
                "access_token", "tok2", "expires_at", System.currentTimeMillis() + 3600000L)));
    }

    private Object pilot(String method, Object args) {
        BinaryMessenger.Reply reply = dart.call("mira/pilot", method, args);
        assertEquals(method, null, reply.errorCode);
        return reply.value;
    }
}
