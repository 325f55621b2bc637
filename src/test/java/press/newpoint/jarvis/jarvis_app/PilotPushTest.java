package press.newpoint.jarvis.jarvis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.alarm.SessionStore;

import com.google.firebase.messaging.RemoteMessage;

import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SettingsPush in the pilot build, whose pushes carry the account and session they are for. */
@RunWith(PilotPushTest.PilotBuild.class)
public class PilotPushTest {
    /**
     * Runs a test as the pilot build: the app's manifest and resources packaged by aapt under the
     * pilot package name, as Robolectric takes the app's package from that archive.
     */
    public static class PilotBuild extends RobolectricTestRunner {
        private static boolean built;

        public PilotBuild(Class<?> test) throws InitializationError {
            super(test);
        }

        @Override
        protected Properties getBuildSystemApiProperties() {
            Properties build = new Properties();
            build.putAll(super.getBuildSystemApiProperties());
            Path manifest = Path.of(build.getProperty("android_merged_manifest"));
            Path apk = Path.of(build.getProperty("android_resource_apk")).resolveSibling("pilot.ap_");
            try {
                if (!built) {
                    Process aapt = new ProcessBuilder("aapt", "package", "-f", "--auto-add-overlay",
                            "--rename-manifest-package", "press.newpoint.jarvis.jarvis_app.pilot",
                            "-M", manifest.toString(), "-S", manifest.resolveSibling("res").toString(),
                            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.toString())
                            .inheritIO().start();
                    if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
                    built = true;
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            build.setProperty("android_resource_apk", apk.toString());
            return build;
        }
    }

    @Test
    public void pushesOfAnotherAccountOrSessionAreDropped() throws Exception {
        SettingsPush push = Robolectric.setupService(SettingsPush.class);
        devicekeystore.AndroidKeyStoreProvider.install();
        SessionStore.instance.saveSession(push, Map.of("account_id", "a1", "session_id", "s1",
                "access_token", "t", "expires_at", System.currentTimeMillis() + 3_600_000L));
        for (String[] to : new String[][]{{"a2", "s1"}, {"a1", "s2"}, {"a1", "s1"}}) {
            assertNull(push.getSharedPreferences("jarvis_alarms", 0).getString("voice", null));
            push.onMessageReceived(new RemoteMessage.Builder("x").addData("kind", "settings")
                    .addData("account_id", to[0]).addData("session_id", to[1])
                    .addData("values", "{\"voice\":\"anna\"}").build());
        }
        assertEquals("anna", push.getSharedPreferences("jarvis_alarms", 0).getString("voice", null));
        assertEquals("press.newpoint.jarvis.jarvis_app.pilot", push.getPackageName());
    }
}
