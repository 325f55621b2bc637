// Stand-in for a finished asynchronous task: only the error SoundPlayer.extractException reads.
package async;

public interface Outcome {
    Exception error();
}
