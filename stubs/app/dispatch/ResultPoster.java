// Stand-in for a library object (invented name) whose sink DispatchRunnable kinds 1 and 9 deliver.
package app.dispatch;

public class ResultPoster {
    public Sink sink;

    public interface Sink {
        void deliver();
    }
}
