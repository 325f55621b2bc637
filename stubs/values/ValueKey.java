// Stand-in for a library's value key passed to PluginTaskHandler.getResult (which ignores it).
package values;

public interface ValueKey {
}
