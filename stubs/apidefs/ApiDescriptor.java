// Stand-in for a Google Play services API descriptor.
package apidefs;

public class ApiDescriptor {
}
