// Stand-in for a library's value-provider callback that PluginTaskHandler implements: only the overridden method.
package providers;

import components.Container;

public interface ValueProvider {
    Object provideValue(Container container);
}
