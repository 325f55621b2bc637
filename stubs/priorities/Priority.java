// Stand-in for datatransport's event priority (Priority).
package priorities;

public class Priority {
}
