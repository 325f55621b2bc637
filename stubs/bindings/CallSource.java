// Stand-in for the Firebase messaging plugin's call source taken by PluginTaskHandler's type-9 constructor.
package bindings;

public interface CallSource {
}
