/*
 * The "mira/pilot" channel: Dart's way to the session that SessionStore keeps in pilot builds.
 * Each method is the SessionStore operation of the same name. The main screen (full) may also
 * read the whole session and save a new one; the alarm and assist screens only get the access
 * token, the installation id and the expiry of a token the server refused.
 */
package app.background;

import android.content.Context;

import app.alarm.SessionStore;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PilotHandler implements MethodChannel.MethodCallHandler {
    public final Context context;
    public final boolean full;

    public PilotHandler(Context context, boolean full) {
        this.context = context;
        this.full = full;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        SessionStore store = SessionStore.instance;
        String method = call.method != null ? call.method : "";
        try {
            switch (method) {
                case "isPilotApp":
                    result.success(SessionStore.isPilotApp(context));
                    return;
                case "getAccessToken":
                    result.success(store.getAccessToken(context));
                    return;
                case "getInstallationId":
                    result.success(store.getInstallationId(context));
                    return;
                case "expireSession":
                    store.expireSession(context, (String) call.arguments);
                    result.success(null);
                    return;
                case "getSession":
                    if (!full) break;
                    JSONObject session = store.getSession(context);
                    result.success(session != null ? toDart(session) : null);
                    return;
                case "saveSession":
                    if (!full) break;
                    store.saveSession(context, (Map) call.arguments);
                    result.success(null);
                    return;
                default:
                    break;
            }
            result.notImplemented();
        } catch (Exception e) {
            result.error("pilot", e.getMessage(), null);
        }
    }

    // JSON objects and arrays become the maps and lists the channel codec carries.
    private static Object toDart(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, toDart(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toDart(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
