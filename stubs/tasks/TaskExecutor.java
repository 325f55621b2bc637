// Stand-in for the type of WorkHandle's store guard (invented name).
package tasks;

public interface TaskExecutor {
}
