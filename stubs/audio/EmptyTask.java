// Stand-in for a library task object (invented name) that DispatchRunnable kind 13 only null-checks.
package audio;

public final class EmptyTask {
}
