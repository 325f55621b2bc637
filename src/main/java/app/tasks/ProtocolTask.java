/*
 * Runnable carrying four untyped operands and a kind, used for MethodChannel error replay and for
 * a widget protocol request. Kind 1 sends the request and then posts a kind 2 task to the main
 * looper. That task shows the outcome and finishes the broadcast's PendingResult. Kinds 0 and 3
 * forward an error to the callback wrapped by MainThreadCallback.
 */
package app.tasks;

import F1.p_2;

import app.background.WidgetUtils;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.Serializable;
import java.util.List;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.ObjectRef;

import org.json.JSONObject;

import press.newpoint.jarvis.jarvis_app.TodayWidget;

import s1.A_2;

/** Runnable that runs one of several small tasks, chosen by {@code kind}. */
public final class ProtocolTask implements Runnable {

   /**
    * Chooses the branch in run(). Operand types for each branch are fixed by the casts there.
    */
   public final int kind;
   public final Object first;
   public final Object second;
   public final Object third;
   public final Object fourth;

   public ProtocolTask(Object first, Object second, Serializable third, Object fourth, int kind) {
      this.kind = kind;
      this.first = first;
      this.second = second;
      this.third = third;
      this.fourth = fourth;
   }

   /**
    * Always builds a kind 2 task. Kind 1 uses this constructor to hand its outcome to the main
    * thread.
    */
   public ProtocolTask(Boolean bool, Context context, String str, BroadcastReceiver.PendingResult pendingResult) {
      this.kind = 2;
      this.first = bool;
      this.second = context;
      this.third = str;
      this.fourth = pendingResult;
   }

   @Override
   public final void run() {
      // bool stays null when the request returned no status. message stays null until a preference
      // text or the fallback is chosen.
      Boolean bool = null;
      String message = null;
      switch (this.kind) {
         case 0: {
            MainThreadCallback mainThreadCallback = (MainThreadCallback) this.first;
            String errorCode = (String) this.second;
            String errorMessage = (String) this.third;
            mainThreadCallback.callback.error(errorCode, errorMessage, this.fourth);
            return;
         }
         case 1: {
            Context context = (Context) this.first;
            String name = (String) this.second;
            String action = (String) this.third;
            BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) this.fourth;
            kotlin.Pair[] pairs = new kotlin.Pair[2];
            pairs[0] = new kotlin.Pair("name", name);
            pairs[1] = new kotlin.Pair("act", action);
            // For example, name "x" and act "y" give the body {"name":"x","act":"y"}.
            String body = new JSONObject(MapsKt.mapOf(pairs)).toString();
            Number status = WidgetUtils.postWakeRequest(context, "/api/protocol", body);
            if (status != null) {
               // Status 200 maps to TRUE and any other status to FALSE. A null status keeps bool
               // null, which kind 2 treats the same as FALSE.
               bool = Boolean.valueOf(status.intValue() == 200);
            }
            // The request name is reused as the notification tag in kind 2.
            new Handler(Looper.getMainLooper()).post(new ProtocolTask(bool, context, name, pendingResult));
            return;
         }
         case 2: {
            Boolean sent = (Boolean) this.first;
            Context context = (Context) this.second;
            String tag = (String) this.third;
            BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) this.fourth;
            if (Intrinsics.areEqual(sent, Boolean.TRUE)) {
               NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
               // The notification id is 7400 plus the low eight bits of the tag's hash, so it lies
               // from 7400 to 7655. For example, tag "a" has hash 97, which gives id 7497. A
               // notification with id 0 under the same tag is also cancelled.
               notificationManager.cancel(tag, 7400 + (tag.hashCode() & 255));
               notificationManager.cancel(tag, 0);
            } else {
               List widgetKeys = TodayWidget.widgetKeys;
               // The text comes from the "txt_protocol_failed" widget preference. A missing or
               // empty value falls back to the fixed text below.
               String string = WidgetUtils.getWidgetPrefs(context).getString("txt_".concat("protocol_failed"), null);
               if (string != null) {
                  if (string.length() > 0) {
                     message = string;
                  }
                  if (message == null) {
                     message = "Не получилось отправить — нет связи";
                  }
               } else {
                  message = "Не получилось отправить — нет связи";
               }
               // Duration 1 is Toast.LENGTH_LONG.
               Toast.makeText(context, message, 1).show();
            }
            // Runs on both branches, after the notification or toast work, so the broadcast's
            // pending result is finished exactly once per task.
            pendingResult.finish();
            return;
         }
         case 3: {
            MainThreadCallback mainThreadCallback = (MainThreadCallback) this.first;
            String errorCode = (String) this.second;
            String errorMessage = (String) this.third;
            mainThreadCallback.callback.error(errorCode, errorMessage, this.fourth);
            return;
         }
         default:
            A_2.l((BooleanRef) this.first, (A_2) this.second, (ObjectRef) this.third, (p_2) this.fourth);
            return;
      }
   }
}
