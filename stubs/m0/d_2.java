// Stand-in for datatransport's event priority.
package m0;

public class d_2 {
}
