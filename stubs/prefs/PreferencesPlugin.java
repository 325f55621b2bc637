// Stand-in for the shared-preferences plugin (invented name): the context LazyProvider kind 5 reads.
package prefs;

import android.content.Context;

public class PreferencesPlugin {
    public Context context;
}
