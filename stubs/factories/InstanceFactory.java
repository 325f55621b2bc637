// Stand-in for a library's instance-factory callback that PluginTaskHandler implements: only the overridden method.
package factories;

import values.ValueKey;

public interface InstanceFactory {
    Object getResult(ValueKey key);
}
