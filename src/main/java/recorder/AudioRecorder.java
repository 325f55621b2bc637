package recorder;

import audio.EffectSet;

import config.AudioEncoder;
import config.RecordConfig;
import capture.RecordSession;
import capture.RecordException;
import capture.RoutingListener;
import encoders.EncoderSink;
import encoding.Encoders;
import app.audio.AudioCallbackRegistration;
import callbacks.RecorderListener;
import functions.PairFunction;
import helpers.Strings;
import pcm.SampleBuffer;
import services.DeviceWatcher;
import setup.EncoderSetup;
import strings.Joiner;

import android.media.AudioDeviceInfo;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;

import java.io.File;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

/**
 * Captures PCM, hands it to an encoder and follows device routing. Reads are polled on `handler`
 * every 20 ms through `restartTask`.
 */
public final class AudioRecorder implements Recorder {

    public final RecordConfig config;

    public final RecorderListener callback;

    public final DeviceWatcher streamFactory;

    public final Handler handler;

    public final LazyProvider flagSource;

    public final PairFunction encoderFactory;

    public final RoutingState routingState;

    public final DispatchRunnable restartTask;

    public RecordSession session;

    public EncoderSink encoderSink;

    public AudioCallbackRegistration pendingExecutor;

    public boolean stopped;

    public boolean routingFailed;

    public AudioRecorder(RecordConfig config, RecorderListener listener, DeviceWatcher watcher, Handler handler, LazyProvider lazyProvider) {
        PcmReaderFactory encoderFactory = PcmReaderFactory.CONSTRUCTOR;
        Intrinsics.checkNotNullParameter(config, "config");
        Intrinsics.checkNotNullParameter(handler, "handler");
        this.config = config;
        this.callback = listener;
        this.streamFactory = watcher;
        this.handler = handler;
        this.flagSource = lazyProvider;
        this.encoderFactory = encoderFactory;
        this.routingState = new RoutingState();
        // One runnable instance is kept so `removeCallbacks` can always cancel the pending read.
        this.restartTask = new DispatchRunnable(this, 0);
    }

    /**
     * Reads until the sample buffer is only partly filled. Each full buffer updates the peak level
     * and goes to the encoder.
     */
    public static void pumpAudio(RecordSession recordSession, EncoderSink encoderSink) throws Exception {

        double level;
        SampleBuffer buffer = recordSession.buffer;
        while (true) {
            short[] samples = (short[]) buffer.samples;
            int length = samples.length;
            AudioRecord audioRecord = recordSession.audioRecord;
            int offset = recordSession.position;
            // The read may return fewer samples than requested; the rest is filled on later passes
            // from `position`.
            int read = audioRecord.read(samples, offset, length - offset, 1);
            if (read < 0) {
                // Only -6 becomes `RecordException`, which callers treat as a lost device; every
                // other negative code is a plain `Exception`.
                if (read != -6) {
                    throw new Exception(Joiner.join("Error when reading audio data: ", read != -3 ? read != -2 ? read != -1 ? Strings.concat("Unknown error code: ", read) : "ERROR: Generic operation failure" : "ERROR_BAD_VALUE: Invalid value used" : "ERROR_INVALID_OPERATION: Failure due to improper method use"));
                }
                throw new RecordException("Error when reading audio data: ERROR_DEAD_OBJECT: Object no longer valid, needs recreation");
            }
            byte[] bytes;
            // Example: buffer of 1024, `position` 1000, read 24 gives 1024, so the buffer is
            // emitted and `position` goes back to 0.
            int filled = recordSession.position + read;
            recordSession.position = filled;
            if (filled < length) {
                bytes = new byte[0];
            } else {
                recordSession.position = 0;
                if (samples.length == 0) {
                    throw new NoSuchElementException();
                }
                int abs = Math.abs((int) samples[0]);
                int lastIndex = samples.length - 1;
                if (1 <= lastIndex) {
                    int index = 1;
                    while (true) {
                        int candidate = Math.abs((int) samples[index]);
                        if (abs < candidate) {
                            abs = candidate;
                        }
                        if (index == lastIndex) {
                            break;
                        } else {
                            index++;
                        }
                    }
                }
                // Peak level in dBFS, capped at 0
                if (abs == 0) {
                    level = -160.0;
                } else {
                    // Example: a peak of 16384 gives about -6.02; a peak of 32768, from -32768,
                    // gives a tiny positive value that becomes 0.
                    level = 20 * Math.log10(((double) abs) / 32767.0);
                    if (!(0.0 > level)) {
                        level = 0.0;
                    }
                }
                recordSession.amplitude = level;
                bytes = buffer.takeBytes(samples.length);
            }
            // A partial buffer ends the loop and drains the encoder instead of busy-reading.
            if (bytes.length == 0) {
                encoderSink.drain();
                return;
            }
            encoderSink.encode(bytes);
        }
    }

    /**
     * Stops reading while keeping the session. Returns false without a session; a dead reader
     * still counts as paused.
     */
    @Override
    public final boolean pause() {
        RecordSession recordSession;
        try {
            recordSession = this.session;
            if (recordSession == null) {
                return false;
            }
            Handler handler = this.handler;
            DispatchRunnable dispatchRunnable = this.restartTask;
            // Removes the pending read first, so the final flush is the last read before pausing.
            handler.removeCallbacks(dispatchRunnable);
            Exception it = flushBuffer(false);
            if (it != null) {
                if (it instanceof RecordException) {
                    this.routingFailed = true;
                } else {
                    handler.removeCallbacks(dispatchRunnable);
                    releaseResources();
                    // Rethrows the checked exception unchanged after releasing the session and
                    // encoder.
                    throw sneakyThrow(it);
                }
            }
            this.stopped = true;
            // `stop` is not called on a reader already marked dead.
            if (!this.routingFailed && recordSession.audioRecord.getRecordingState() == 3) {
                recordSession.audioRecord.stop();
            }
            return true;
        } catch (Throwable th) {
            throw th;
        }
    }

    /**
     * Flushes, releases, and optionally deletes the output. Returns the first error that matters;
     * it never throws one.
     */
    @Override
    public final Exception stop(boolean deleteFile) {
        Object it;
        Handler handler = this.handler;
        DispatchRunnable dispatchRunnable = this.restartTask;
        handler.removeCallbacks(dispatchRunnable);
        Exception flushBuffer = flushBuffer(true);
        Exception exc = null;
        Exception releaseResources = releaseResources();
        // A release error wins over a flush error, and a `RecordException` from flushing is never
        // returned.
        if (releaseResources != null) {
            it = releaseResources;

        } else {
            it = exc;
            if (flushBuffer != null) {
                it = exc;
                if (!(flushBuffer instanceof RecordException)) {
                    it = flushBuffer;
                }
            }
        }
        // Deletion is best effort: a `SecurityException` is swallowed and the result of `delete`
        // is ignored.
        if (deleteFile) {
            String str = this.config.path;
            if (str != null) {
                try {
                    File file = new File(str);
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (SecurityException unused) {

                }
            }
        }
        return (Exception) it;
    }

    /**
     * Reports the -160 floor whenever nothing is being read, matching the value for a silent
     * buffer.
     */
    @Override
    public final double getAmplitude() {
        RecordSession recordSession = this.session;
        if (recordSession != null) {
            if (this.stopped) {
                recordSession = null;
            } else if (this.routingFailed) {
                recordSession = null;
            }
            if (recordSession != null) {
                return recordSession.amplitude;
            }
        }
        return -160.0;
    }

    /**
     * Any exception from switching ends the session, and is returned wrapped rather than thrown.
     */
    @Override
    public final SwitchResult changeDevice(AudioDeviceInfo audioDeviceInfo) {
        RecordSession recordSession = this.session;
        if (recordSession == null) {
            return SwitchFailed.INSTANCE;
        }
        try {
            return switchDevice(recordSession, audioDeviceInfo);
        } catch (Exception e) {
            this.handler.removeCallbacks(this.restartTask);
            releaseResources();
            return new SwitchError(e);
        }
    }

    @Override
    public final ResumeResult resume(AudioDeviceInfo audioDeviceInfo) {
        RecordSession recordSession = this.session;
        if (recordSession == null) {
            throw new IllegalStateException("Capture cannot resume.");
        }
        // A live, unlost reader is simply restarted; otherwise the device switch path rebuilds it.
        if (!this.routingState.restored && !this.routingFailed) {
            if (startCapture(recordSession)) {
                this.stopped = false;
                scheduleNextRead();
                return Resumed.INSTANCE;
            }
            // Marking the failure makes `switchDevice` recreate the reader instead of only
            // changing the preference.
            this.routingFailed = true;
        }
        return changeDevice(audioDeviceInfo);
    }

    /**
     * Returns `SwitchedTo` with null when no device was requested or the reader routed elsewhere.
     */
    public final SwitchResult switchDevice(RecordSession recordSession, AudioDeviceInfo audioDeviceInfo) throws InterruptedException {
        boolean failed = this.routingFailed;
        SwitchFailed switchFailed = SwitchFailed.INSTANCE;
        if (!failed && !this.stopped) {
            recordSession.audioRecord.setPreferredDevice(audioDeviceInfo);
        } else {
            // A stopped or dead reader has to be rebuilt for the new device
            try {
                recordSession.recreate(audioDeviceInfo);
            } catch (Exception e) {
                // A recreate failure is rethrown only when `flagSource` returns true; otherwise
                // the caller gets `SwitchFailed`.
                if ((Boolean) this.flagSource.invoke()) {
                    throw e;
                }
                return switchFailed;
            }
        }
        if (!startCapture(recordSession)) {
            this.routingFailed = true;
            return switchFailed;
        }
        this.routingFailed = false;
        this.stopped = false;
        scheduleNextRead();
        AudioDeviceInfo routedDevice = recordSession.audioRecord.getRoutedDevice();
        Integer routedId;
        if (routedDevice != null) {
            routedId = routedDevice.getId();
        } else {
            routedId = null;
        }
        // Example: requested id 5, routed to 7, gives `SwitchedTo(null)`. When the routed device
        // is unknown, the requested one is kept.
        if (audioDeviceInfo != null) {
            if (routedId != null && routedId.intValue() != audioDeviceInfo.getId()) {
                audioDeviceInfo = null;
            }
        } else {
            audioDeviceInfo = null;
        }
        return new SwitchedTo(audioDeviceInfo);
    }

    /**
     * Returns the failure instead of throwing, so `stop` can still release everything. Only a live
     * reader is read.
     */
    public final Exception flushBuffer(boolean flushRemaining) {
        RecordSession recordSession = this.session;
        if (recordSession != null) {
            EncoderSink encoderSink = this.encoderSink;
            if (encoderSink != null) {
                try {
                    if (!this.stopped && !this.routingFailed) {
                        pumpAudio(recordSession, encoderSink);
                    }
                    if (flushRemaining) {
                        int position = recordSession.position;
                        byte[] bytes;
                        // With `flushRemaining`, a partly filled buffer is encoded too, so `stop`
                        // keeps the trailing samples.
                        if (position == 0) {
                            bytes = new byte[0];
                        } else {
                            bytes = recordSession.buffer.takeBytes(position);
                            recordSession.position = 0;
                        }
                        if (bytes.length == 0) {
                            bytes = null;
                        }
                        if (bytes != null) {
                            encoderSink.encode(bytes);
                        }
                    }
                } catch (Exception e) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Releases the reader, its effects and the encoder. A repeated call finds the fields already
     * cleared and has nothing to release.
     */
    public final Exception releaseResources() {
        RecordSession recordSession = this.session;
        EncoderSink encoderSink = this.encoderSink;
        // The fields are cleared before any release step, so a failure below still leaves the
        // recorder without a session.
        this.session = null;
        this.encoderSink = null;
        AudioCallbackRegistration audioCallbackRegistration = this.pendingExecutor;
        if (audioCallbackRegistration != null) {
            if (audioCallbackRegistration instanceof AutoCloseable) {
                audioCallbackRegistration.close();
            } else if ((Object) audioCallbackRegistration instanceof ExecutorService) {
                ExecutorService executorService = (ExecutorService) (Object) audioCallbackRegistration;
                // The common pool is never shut down.
                if (executorService != ForkJoinPool.commonPool()) {
                    boolean isTerminated = executorService.isTerminated();
                    if (!isTerminated) {
                        executorService.shutdown();
                        boolean interrupted = false;
                        // Waits until termination. The first interrupt switches to `shutdownNow`,
                        // and the interrupt flag is restored after the wait.
                        while (!isTerminated) {
                            try {
                                isTerminated = executorService.awaitTermination(1L, TimeUnit.DAYS);
                            } catch (InterruptedException unused) {
                                if (!interrupted) {
                                    interrupted = true;
                                    executorService.shutdownNow();
                                }
                            }
                        }
                        if (interrupted) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            } else {
                // A registration that is neither `AutoCloseable` nor an `ExecutorService` is
                // rejected.
                throw new IllegalArgumentException();
            }
        }
        this.pendingExecutor = null;
        Exception exc = null;
        if (recordSession != null) {
            try {
                if (recordSession.audioRecord.getRecordingState() == 3) {
                    recordSession.audioRecord.stop();
                }
                EffectSet effects = recordSession.effects;
                AutomaticGainControl automaticGainControl = (AutomaticGainControl) effects.gainControl;
                if (automaticGainControl != null) {
                    automaticGainControl.release();
                }
                AcousticEchoCanceler acousticEchoCanceler = (AcousticEchoCanceler) effects.echoCanceler;
                if (acousticEchoCanceler != null) {
                    acousticEchoCanceler.release();
                }
                NoiseSuppressor noiseSuppressor = (NoiseSuppressor) effects.noiseSuppressor;
                if (noiseSuppressor != null) {
                    noiseSuppressor.release();
                }
                RoutingListener listener = recordSession.routingListener;
                if (listener != null) {
                    recordSession.audioRecord.removeOnRoutingChangedListener(listener);
                }
                recordSession.audioRecord.release();
                recordSession.routingListener = null;
                recordSession.routingHandler = null;
            } catch (Exception e) {
                exc = e;
            }
        }
        // The encoder is always stopped, even when releasing the reader failed; the reader's error
        // takes precedence.
        Exception encoderError = encoderSink != null ? encoderSink.stop() : null;
        return exc == null ? encoderError : exc;
    }

    /**
     * Removing before posting keeps at most one pending read.
     */
    public final void scheduleNextRead() {
        Handler handler = this.handler;
        DispatchRunnable dispatchRunnable = this.restartTask;
        handler.removeCallbacks(dispatchRunnable);
        handler.postDelayed(dispatchRunnable, 20L);
    }

    /**
     * Success is judged by the recording state after the call; any exception counts as failure.
     */
    public final boolean startCapture(RecordSession recordSession) {
        boolean started = false;
        try {
            if (recordSession.audioRecord.getRecordingState() != 3) {
                recordSession.audioRecord.startRecording();
            }
            if (recordSession.audioRecord.getRecordingState() == 3) {
                started = true;
            }
        } catch (Exception unused) {
        }
        // A successful start resets routing state, including `restored`, so a later loss is
        // reported again.
        if (started) {
            this.routingState.setDevice(recordSession.audioRecord.getRoutedDevice());
        }
        return started;
    }

    /**
     * Builds the encoder and reader, starts capture, and watches routing and device removal.
     * Returns the config from `createEncoder`.
     */
    @Override
    public final RecordConfig start() throws Exception {
        RecordConfig recordConfig = this.config;
        try {
            Intrinsics.checkNotNullParameter(recordConfig, "config");
            AudioEncoder encoder = recordConfig.encoder;
            // Without an output path, the encoder must support streaming.
            if (recordConfig.path != null || Encoders.forEncoder(encoder).supportsStreaming(recordConfig)) {
                EncoderSetup setup = Encoders.createEncoder(recordConfig, new ResultHandler(this, 0));
                EncoderSink encoderSink = setup.encoder;
                MediaFormat mediaFormat = setup.format;
                RecordConfig config = setup.config;
                this.encoderSink = encoderSink;
                RecordSession sink = (RecordSession) this.encoderFactory.invoke(config, mediaFormat);
                this.session = sink;
                // The encoder is started before capture, so the first scheduled read has a running
                // sink.
                encoderSink.start();
                if (!startCapture(sink)) {
                    throw new Exception("PCM reader failed to start.");
                }
                // Follow routing changes of the capture device
                Handler handler = this.handler;
                LazyProvider provider = new LazyProvider(this, 0);
                sink.getClass();
                Intrinsics.checkNotNullParameter(handler, "handler");
                RoutingListener routingChangedListener = new RoutingListener(provider, 0);
                sink.routingListener = routingChangedListener;
                sink.routingHandler = handler;
                sink.audioRecord.addOnRoutingChangedListener(routingChangedListener, handler);

                // Removed devices arrive through `ResultHandler` kind 1.
                this.pendingExecutor = streamFactory.watch(new ResultHandler(this, 1));
                scheduleNextRead();
                return config;
            }
            throw new IllegalArgumentException(Strings.concat("Streaming is not supported for encoder '", encoder.encoderName, "'"));
        } catch (Exception e) {
            releaseResources();
            throw e;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
