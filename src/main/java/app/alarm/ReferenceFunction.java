/*
 * Function references built on ReferenceBase, chosen by kind. Kind 0 adds a day count to a
 * receiver LocalDate. Kind 1 maps an interruption event to pause or resume actions on the
 * recorder's current session. Any other kind hands a throwable to a CoroutineOwner's
 * handleFailure. The receiver kept by the base class is cast according to kind.
 */
package app.alarm;

import java.time.LocalDate;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import collections.EmptyListHolder;
import coroutines.CoroutineOwner;
import errors.UnexpectedBranchException;
import functions.OneArgFunction;
import interruption.InterruptionAction;
import interruption.InterruptionBegan;
import interruption.InterruptionEnded;
import interruption.InterruptionEvent;
import logging.ErrorLog;
import recording.RecorderController;
import recording.RecordingSession;
import recordmodel.InterruptionMode;
import recordmodel.RecordState;
import recordmodel.RecordStatus;
import runtime.ReferenceBase;
import util.ResourceCloser;

public final class ReferenceFunction extends ReferenceBase implements OneArgFunction {
    public final int kind;

    public ReferenceFunction(int arity, Object receiver, Class owner, String name, String signature, int i3, int i, int kind) {
        super(arity, receiver, owner, name, signature, i3, i);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                // obj must be a Number day count. plusDays returns a new date, so an argument of 3
                // yields the date three days later and leaves the receiver unchanged.
                return ((LocalDate) this.receiver).plusDays(((Number) obj).longValue());
            case 1:
                InterruptionEvent event = (InterruptionEvent) obj;
                Intrinsics.checkNotNullParameter(event, "p0");
                RecorderController controller = (RecorderController) this.receiver;
                controller.getClass();
                RecordingSession session = controller.current;
                // With no current session, the event is ignored.
                if (session != null) {
                    InterruptionMode mode = session.config.interruptionMode;
                    List actions = null;
                    // Began yields Pause unless the mode is NONE, and Ended yields Resume only in
                    // PAUSE_RESUME mode; any other event throws. So a mode other than NONE and
                    // PAUSE_RESUME pauses on Began but gets no action on Ended.
                    if (event.equals(InterruptionBegan.INSTANCE)) {
                        if (mode != InterruptionMode.NONE) {
                            actions = ResourceCloser.singleton(InterruptionAction.Pause);
                        }
                    } else {
                        if (!event.equals(InterruptionEnded.INSTANCE)) {
                            throw new UnexpectedBranchException();
                        }
                        if (mode == InterruptionMode.PAUSE_RESUME) {
                            actions = ResourceCloser.singleton(InterruptionAction.Resume);
                        }
                    }
                    // When no action applies, the empty list makes the loop below do nothing.
                    if (actions == null) {
                        actions = EmptyListHolder.EMPTY;
                    }
                    for (InterruptionAction action : (List<InterruptionAction>) actions) {
                        // The branch is chosen by ordinal: 0 takes the pause path, 1 the resume
                        // path, and any other value throws.
                        int i = action.ordinal();

                        if (i == 0) {
                            // Pausing only applies while recording, so a session in any other
                            // state is left alone. If engine.pause returns false, the state stays
                            // as it was and no error is reported.
                            if (session.state == RecordState.RECORD) {
                                boolean success;
                                try {
                                    success = session.engine.pause();
                                } catch (Exception e) {
                                    // Pausing failed: drop the session and report the error.
                                    controller.current = null;
                                    RecorderController.notifyStatus(controller, session, false, RecordStatus.ERROR, e, 2);
                                    ErrorLog.log(e);

                                    success = false;
                                }
                                if (success) {
                                    controller.setState(session, RecordState.PAUSE);
                                }
                            }
                        } else if (i != 1) {
                            throw new UnexpectedBranchException();
                        } else {
                            // resume returns its failure instead of throwing. A non-null error is
                            // only logged, and the session is not dropped as it is after a failed
                            // pause.
                            Throwable error = controller.resume();
                            if (error != null) {
                                ErrorLog.log(error);
                            }
                        }
                    }
                }
                return Unit.INSTANCE;
            default:
                Throwable th = (Throwable) obj;
                ((CoroutineOwner) this.receiver).handleFailure(th);
                return Unit.INSTANCE;
        }
    }
}
