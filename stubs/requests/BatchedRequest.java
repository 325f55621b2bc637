// Stand-in for datatransport's batched upload body (encoded by the JSON encoder).
package requests;

public class BatchedRequest {
}
