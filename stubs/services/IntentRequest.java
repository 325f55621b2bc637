// Stand-in for Firebase messaging's pending intent request (invented name): the intent and completion
// DispatchRunnable kind 12 uses.
package services;

import android.content.Intent;

import app.completion.Completer;

public class IntentRequest {
    public Intent intent;
    public Completer completion;
}
