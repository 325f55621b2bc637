/*
 * Runs one of two steps of a protocol action, chosen by kind. Kind 1 sends the name and act as
 * JSON to /api/protocol through WidgetUtils.postWakeRequest, then posts a kind 2 task to the main
 * looper with the outcome, context, name and PendingResult. Kind 2 cancels this name's
 * notifications on success, or shows a long toast on failure, and finishes the PendingResult
 * either way.
 */
package app.dispatch;

import app.background.WidgetUtils;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.Serializable;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import press.newpoint.jarvis.jarvis_app.TodayWidget;

public final class ProtocolTask implements Runnable {
    /**
     * A value of 1 sends the request and 2 handles the outcome; any other value makes run do
     * nothing.
     */
    public final int kind;
    /**
     * The four slots are untyped and change meaning with kind, so run casts them; a mismatched
     * constructor call fails with ClassCastException.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    /**
     * Used for kind 1: first is the Context, second the name, third the act string and fourth the
     * PendingResult.
     */
    public ProtocolTask(Object first, Object second, Serializable third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * Name goes into second and context into third, so context sits in a different slot than in
     * kind 1.
     */
    public ProtocolTask(Boolean sent, Context context, String name, BroadcastReceiver.PendingResult pendingResult) {
        this.kind = 2;
        this.first = sent;
        this.second = name;
        this.third = context;
        this.fourth = pendingResult;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Boolean sent = null;
        String message = null;
        int kind = this.kind;
        // Set to null only when stored text is non-empty, and null then selects that stored text.
        Boolean fallback = true;
        Object fourth = this.fourth;
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        // The kind chosen at construction decides which action this runnable performs
        switch (kind) {
            case 1:
                Context ctx = (Context) first;
                String name = (String) second;
                String act = (String) third;
                BroadcastReceiver.PendingResult pr = (BroadcastReceiver.PendingResult) fourth;
                String body = new JSONObject(MapsKt.mapOf(new Pair("name", name), new Pair("act", act))).toString();
                Number n = WidgetUtils.postWakeRequest(ctx, "/api/protocol", body);
                // Only a 200 status counts as success; a null response leaves sent null, so kind 2
                // takes the failure branch.
                if (n != null) {
                    sent = Boolean.valueOf(n.intValue() == 200);
                }
                // Report the outcome back on the main thread
                new Handler(Looper.getMainLooper()).post(new ProtocolTask(sent, ctx, name, pr));
                return;
            case 2:
                Boolean ok = (Boolean) first;
                Context ctx2 = (Context) third;
                String name2 = (String) second;
                BroadcastReceiver.PendingResult pr2 = (BroadcastReceiver.PendingResult) fourth;
                if (Intrinsics.areEqual(ok, Boolean.TRUE)) {
                    // Dismiss the notifications posted under this protocol name
                    NotificationManager nm = ctx2.getSystemService(NotificationManager.class);
                    // Tag is the name and id is the low 8 bits of its hash plus 7400, so 7400 to
                    // 7655; a hashCode of 0x1234 keeps 0x34 = 52 and gives 7452.
                    nm.cancel(name2, (name2.hashCode() & 255) + 7400);
                    nm.cancel(name2, 0);
                } else {
                    List list = TodayWidget.widgetKeys;
                    SharedPreferences prefs = WidgetUtils.getWidgetPrefs(ctx2);
                    // An empty stored string is treated like a missing one, so the built-in
                    // default message is shown.
                    String stored = prefs.getString("txt_".concat("protocol_failed"), null);
                    if (stored != null) {
                        if (stored.length() > 0) {
                            fallback = null;
                        }
                        message = fallback == null ? stored : "Не получилось отправить — нет связи";
                    } else {
                        message = "Не получилось отправить — нет связи";
                    }
                    // Duration 1 equals Toast.LENGTH_LONG.
                    Toast.makeText(ctx2, message, 1).show();
                }
                // Runs on both branches and ends the receiver's async work; kind 1 never calls it,
                // so it depends on this posted step.
                pr2.finish();
                return;
        }
    }
}
