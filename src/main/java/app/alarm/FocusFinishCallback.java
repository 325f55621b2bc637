package app.alarm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;

import functions.TwoArgFunction;
import runtime.BooleanHolder;
import runtime.NullCheck;
import runtime.ObjectHolder;
import strings.CharsetHolder;
import strings.StringChecks;
import text.NumberComparator;
import util.ResourceCloser;

// Handles the response to one /api/focus/finish post: on 200 the item leaves the
// outbox and its id and the response body are recorded; a 400 whose error starts
// with "busy:" sets the busy flag.
public final class FocusFinishCallback implements TwoArgFunction {
    public final Context context;
    public final String id;
    public final ArrayList list;
    public final ObjectHolder holder;
    public final BooleanHolder flagHolder;

    public FocusFinishCallback(Context context, String id, ArrayList list, ObjectHolder holder, BooleanHolder flagHolder) {
        this.context = context;
        this.id = id;
        this.list = list;
        this.holder = holder;
        this.flagHolder = flagHolder;
    }

    @Override
    public final Object invoke(Object statusCode, Object first) {
        try {
            int status = ((Number) statusCode).intValue();
            InputStream ins = (InputStream) first;

            if (status != 200) {
                if (status == 400) {
                    String error = null;

                    if (ins != null) {
                        // The body is read as UTF-8. On a read or parse failure the reader is
                        // closed with the exception attached and the exception propagates; on
                        // success it is closed explicitly.
                        InputStreamReader inputStreamReader = new InputStreamReader(ins, CharsetHolder.UTF8);
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
                        try {
                            String bodyStr = NumberComparator.readText(bufferedReader);
                            JSONObject bodyJsonObject = new JSONObject(bodyStr);
                            // optString gives an empty string when the key is absent, and that
                            // never starts with "busy:", so the flag stays unset.
                            error = bodyJsonObject.optString("error");
                        } catch (Throwable t) {
                            try {
                                throw t;
                            } finally {
                                ResourceCloser.closeFinally(bufferedReader, t);
                            }
                        }
                        bufferedReader.close();
                    }

                    if (error != null && StringChecks.startsWith(error, "busy:")) {
                        flagHolder.value = true;
                        return Unit.INSTANCE;
                    } else {
                        return Unit.INSTANCE;
                    }
                } else
                    // Any other non-200 status is ignored.
                    return Unit.INSTANCE;
            } else {
                // Reading, filtering and writing back all happen under OUTBOX_LOCK, so another
                // change to the outbox cannot land between the read and the save and be lost.
                synchronized (OutboxStore.OUTBOX_LOCK) {
                    JSONArray originalArray = OutboxStore.readOutbox(this.context);
                    JSONArray remainingArray = new JSONArray();
                    // Every entry with this id is removed, duplicates included. Entries that are
                    // not JSON objects are dropped as well.
                    for (int i = 0, n = originalArray.length(); i < n; i++) {
                        JSONObject obj = originalArray.optJSONObject(i);
                        if (obj == null) {
                            continue;
                        }
                        if (!NullCheck.equal(obj.optString("id"), this.id)) {
                            remainingArray.put(obj);
                        }
                    }
                    SharedPreferences focusPrefs = this.context.getSharedPreferences("focus", 0);
                    // apply writes to disk asynchronously, but the in-memory preferences hold the
                    // new outbox at once for later reads.
                    focusPrefs.edit().putString("outbox", remainingArray.toString()).apply();
                    Unit unit = Unit.INSTANCE;
                }

                // The id is recorded only after the outbox has been rewritten.
                this.list.add(this.id);

                String bodyStr = null;
                if (ins != null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(ins, CharsetHolder.UTF8);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
                    try {
                        bodyStr = NumberComparator.readText(bufferedReader);
                    } catch (Throwable t) {
                        try {
                            throw t;
                        } finally {
                            ResourceCloser.closeFinally(bufferedReader, t);
                        }
                    }
                    bufferedReader.close();
                }

                // When there is no stream, null is stored. With several successes in one drain,
                // each later body overwrites the earlier one.
                this.holder.value = bodyStr;
                return Unit.INSTANCE;
            }
        } catch (Throwable undeclared) {
            // Checked exceptions from reading escape unwrapped through the generic rethrow.
            throw sneakyRethrow(undeclared);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
