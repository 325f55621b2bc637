// Stand-in for datatransport's uploader: the fields MethodDispatcher.b reads.
package v0;

public class i_2 {
    public Object c_2;
    public persistence.EventStore.Clock g;
}
