// Stand-in for Firebase's app instance type (invented name), as BackgroundTask mode 5 passes it on.
package app.config;

public class AppContext {
}
