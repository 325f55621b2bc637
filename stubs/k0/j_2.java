// Stand-in for a plugin object (obfuscated name) holding the channel JobTask kind 17 reports errors on.
package k0;

import io.flutter.plugin.common.MethodChannel;

public class j_2 {
    public MethodChannel j;
}
