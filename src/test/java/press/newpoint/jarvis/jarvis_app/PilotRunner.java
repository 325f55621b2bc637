package press.newpoint.jarvis.jarvis_app;

import android.content.Context;

import app.alarm.SessionStore;
import appserver.AppServer;
import devicekeystore.AndroidKeyStoreProvider;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

import org.junit.rules.ExternalResource;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs a test as the pilot build, the only build with a session and an access token: its package
 * ends in ".pilot". Robolectric takes the app's package from the resource APK, not from
 * {@code @Config(manifest)}, so this runner writes the app's manifest under the pilot package
 * (component names fully qualified), packs it with src/main/res through aapt as the build does,
 * and hands Robolectric that manifest and APK. The code's own pilot check stays as it is.
 */
public class PilotRunner extends RobolectricTestRunner {
    private static Properties pilot;

    public PilotRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        synchronized (PilotRunner.class) {
            if (pilot == null) {
                try {
                    Properties main = super.getBuildSystemApiProperties();
                    Path mainManifest = Paths.get(main.getProperty("android_merged_manifest"));
                    Path apk = Paths.get(main.getProperty("android_resource_apk")).resolveSibling("pilot.ap_");
                    Path manifest = Files.createDirectories(apk.resolveSibling("pilot")).resolve("AndroidManifest.xml");
                    String pkg = main.getProperty("android_custom_package");
                    Files.writeString(manifest, Files.readString(mainManifest)
                            .replace("package=\"" + pkg + "\"", "package=\"" + pkg + ".pilot\"")
                            .replace("android:name=\".", "android:name=\"" + pkg + "."));
                    Process aapt = new ProcessBuilder("aapt", "package", "-f", "--auto-add-overlay",
                            "-M", manifest.toString(), "-S", mainManifest.resolveSibling("res").toString(),
                            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.toString())
                            .redirectErrorStream(true).redirectOutput(new File(apk + ".log")).start();
                    if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed: see " + apk + ".log");
                    pilot = new Properties();
                    pilot.putAll(main);
                    pilot.setProperty("android_merged_manifest", manifest.toString());
                    pilot.setProperty("android_resource_apk", apk.toString());
                } catch (Exception e) {
                    throw new IllegalStateException("cannot build the pilot APK", e);
                }
            }
            return pilot;
        }
    }

    /** Saves the session of account a1, session s1, with token "tok" until expiresAt. */
    public static void saveSession(Context ctx, long expiresAt) throws Exception {
        AndroidKeyStoreProvider.install();
        SessionStore.instance.saveSession(ctx, Map.of("account_id", "a1", "session_id", "s1",
                "access_token", "tok", "expires_at", expiresAt));
    }

    /** A rule: a server of the test's own, the app's API base pointed at it and a session for an hour. */
    public static final class SignedIn extends ExternalResource {
        public final AppServer server;

        public SignedIn() {
            try {
                server = new AppServer();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        protected void before() throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            saveSession(app, System.currentTimeMillis() + 3600000L);
            app.getSharedPreferences("jarvis_api", 0).edit().putString("base", server.base()).commit();
        }

        @Override
        protected void after() {
            server.close();
        }
    }
}
