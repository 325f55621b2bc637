// Stand-in for Firebase's installation-id service (invented name): only the id deletion BackgroundTask mode 5 starts.
package app.ids;

import app.completion.PendingTask;

public abstract class IdProviderImpl implements IdProvider {
    public abstract PendingTask deleteId();
}
