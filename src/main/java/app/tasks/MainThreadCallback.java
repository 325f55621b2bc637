/*
 * Wraps a MethodChannel.Result so that every call on it is re-posted to the main looper instead of
 * running on the caller's thread. The mode picks which task kind carries each call. The error
 * tasks, ProtocolTask kinds 0 and 3, both call the wrapped callback's error with the same three
 * arguments.
 */
package app.tasks;

import F1.n_2;

import io.flutter.plugin.common.MethodChannel;

import android.os.Handler;
import android.os.Looper;

/** Forwards result calls to the wrapped callback on the main thread. */
public final class MainThreadCallback implements MethodChannel.Result {

   /**
    * Bound to the main looper, so posted tasks run on the main thread whichever thread created
    * this object.
    */
   public final Handler handler;
   public final MethodChannel.Result callback;
   /**
    * Mode 0 selects one set of task kinds, and any other value selects the alternate set in
    * notImplemented, error and success.
    */
   public final int mode;

   public MainThreadCallback(MethodChannel.Result callback, int mode) {
      this.mode = mode;
      switch (mode) {
         case 1:
            this.handler = new Handler(Looper.getMainLooper());
            this.callback = callback;
            return;
         default: {
            this.callback = callback;
            this.handler = new Handler(Looper.getMainLooper());
         }
      }
   }

   @Override
   public final void notImplemented() {
      switch (this.mode) {
         case 0: {
            n_2 runnable = new n_2(this, 1);
            this.handler.post(runnable);
            return;
         }
         default: {
            n_2 runnable = new n_2(this, 9);
            this.handler.post(runnable);
            return;
         }
      }
   }

   @Override
   public final void error(String errorCode, String message, Object details) {
      switch (this.mode) {
         case 0: {
            // The code, message and details are captured now and replayed on the main thread
            // against the wrapped callback.
            ProtocolTask task = new ProtocolTask(this, errorCode, message, details, 0);
            this.handler.post(task);
            return;
         }
         default: {
            ProtocolTask task = new ProtocolTask(this, errorCode, message, details, 3);
            this.handler.post(task);
            return;
         }
      }
   }

   @Override
   public final void success(Object obj) {
      switch (this.mode) {
         case 0: {
            // The value is passed as the task's second operand, with this wrapper as the first.
            JobTask task = new JobTask(this, obj, 0);
            this.handler.post(task);
            return;
         }
         default: {
            JobTask task = new JobTask(this, obj, 16);
            this.handler.post(task);
            return;
         }
      }
   }
}
