// Stand-in for datatransport's mapping between priorities and their stored numbers.
package priorities;

public final class PriorityMapper {
    public static Priority fromValue(int value) {
        throw new UnsupportedOperationException("stand-in");
    }

    public static int toValue(Priority priority) {
        throw new UnsupportedOperationException("stand-in");
    }
}
