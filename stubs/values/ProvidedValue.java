// Stand-in for the library value that PluginTaskHandler.getResult hands back.
package values;

public interface ProvidedValue {
}
