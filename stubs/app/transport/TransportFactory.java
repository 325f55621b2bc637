// Stand-in for a datatransport backend type (invented name).
package app.transport;

public interface TransportFactory {
}
