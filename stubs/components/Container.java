// Stand-in for a library's component container passed to PluginTaskHandler.provideValue (which ignores it).
package components;

public interface Container {
}
