/*
 * Tags an action with a kind so it can be posted as a Runnable; run calls the action's a() for
 * every kind value, including kinds other than 0 and 1.
 */
package app.audio;

import r2.a_2;

/// Runs [#action] when posted to a handler.
public final class ActionRunnable implements Runnable {
    public ActionRunnable(final a_2 action, final int kind) {
        super();
        this.kind = kind;
        this.action = action;
    }

    public final int kind;

    public final a_2 action;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.action.a();
                break;
            case 1:
                this.action.a();
                break;
            default:
                this.action.a();
                break;
        }
    }
}
