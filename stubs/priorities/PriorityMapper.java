// Stand-in for datatransport's mapping of stored priority numbers to priorities.
package priorities;

public final class PriorityMapper {
    public static Object fromValue(int value) {
        throw new UnsupportedOperationException("stand-in");
    }
}
