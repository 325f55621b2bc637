/*
 * Handles one outbox item's reply, called with an HTTP status and an optional body stream. The
 * drain loop in WorkTask kind 0 builds one instance per item and gives every instance the same
 * list, latest and busy holders. All effects go through shared state: the SharedPreferences
 * outbox, the delivered id list, and the two refs. The caller reads these after the loop to build
 * its result map.
 */
package app.alarm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.background.FocusController;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import org.json.JSONArray;
import org.json.JSONObject;

// Handles the response to one /api/focus/finish post: on 200 the item leaves the
// outbox and its id and the response body are recorded; a 400 whose error starts
// with "busy:" sets the busy flag.
public final class FocusFinishCallback implements Function2<Object, Object, Unit> {
    public final Context context;
    public final String id;
    /**
     * Shared with the caller and every other item's callback. It gets this item's id on a 200, so
     * after a drain it holds the ids delivered in that drain.
     */
    public final ArrayList list;
    /**
     * Shared holder that each 200 overwrites with its body text. After several successes it holds
     * the last body, or null if that response had no stream.
     */
    public final Ref.ObjectRef latest;
    /**
     * Set to true on a busy 400. The caller checks it after each post and stops draining.
     */
    public final Ref.BooleanRef busy;

    public FocusFinishCallback(Context context, String id, ArrayList list, Ref.ObjectRef latest, Ref.BooleanRef busy) {
        this.context = context;
        this.id = id;
        this.list = list;
        this.latest = latest;
        this.busy = busy;
    }

    @Override
    public final Unit invoke(Object statusCode, Object first) {
        try {
            // Both arguments arrive untyped through Function2. The first must be a Number status
            // and the second an InputStream or null; anything else raises a ClassCastException,
            // which is rethrown.
            int status = ((Number) statusCode).intValue();
            InputStream ins = (InputStream) first;

            if (status != 200) {
                if (status == 400) {
                    String error = null;

                    // A 400 with no stream, or with no error field, counts as not busy, because
                    // optString gives an empty string for a missing key. A body that is not valid
                    // JSON throws, and that error propagates once the reader is closed.
                    if (ins != null) {
                        InputStreamReader inputStreamReader = new InputStreamReader(ins, StandardCharsets.UTF_8);
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
                        try {
                            String bodyStr = TextStreamsKt.readText(bufferedReader);
                            JSONObject bodyJsonObject = new JSONObject(bodyStr);
                            error = bodyJsonObject.optString("error");
                        } catch (Throwable t) {
                            try {
                                throw t;
                            } finally {
                                CloseableKt.closeFinally(bufferedReader, t);
                            }
                        }
                        bufferedReader.close();
                    }

                    // Only the exact prefix matches: an error of "busy: later" sets the flag,
                    // while "Busy:" or " busy:" does not.
                    if (error != null && error.startsWith("busy:")) {
                        busy.element = true;
                        return Unit.INSTANCE;
                    } else {
                        return Unit.INSTANCE;
                    }
                } else
                    // Any other non-200 status is ignored.
                    return Unit.INSTANCE;
            } else {
                // Reading, filtering and writing back all happen under outboxLock, so another
                // change to the outbox cannot land between the read and the save and be lost.
                synchronized (FocusController.outboxLock) {
                    JSONArray originalArray = FocusController.readOutbox(this.context);
                    JSONArray remainingArray = new JSONArray();
                    // Every object whose id differs from this.id is kept, so all duplicates of the
                    // delivered id are removed. Entries that are not JSON objects are left out of
                    // the saved array.
                    for (int i = 0, n = originalArray.length(); i < n; i++) {
                        JSONObject obj = originalArray.optJSONObject(i);
                        if (obj == null) {
                            continue;
                        }
                        if (!Intrinsics.areEqual(obj.optString("id"), this.id)) {
                            remainingArray.put(obj);
                        }
                    }
                    SharedPreferences focusPrefs = this.context.getSharedPreferences("focus", 0);
                    focusPrefs.edit().putString("outbox", remainingArray.toString()).apply();
                    Unit unit = Unit.INSTANCE;
                }

                // The id is listed only after the outbox write, and the body is read after that.
                // If reading the body throws, the item has already left the outbox and is already
                // listed as delivered.
                this.list.add(this.id);

                String bodyStr = null;
                if (ins != null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(ins, StandardCharsets.UTF_8);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
                    try {
                        bodyStr = TextStreamsKt.readText(bufferedReader);
                    } catch (Throwable t) {
                        try {
                            throw t;
                        } finally {
                            CloseableKt.closeFinally(bufferedReader, t);
                        }
                    }
                    bufferedReader.close();
                }

                this.latest.element = bodyStr;
                return Unit.INSTANCE;
            }
        } catch (Throwable undeclared) {
            throw sneakyRethrow(undeclared);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
