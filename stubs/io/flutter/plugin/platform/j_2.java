// Stand-in for a Flutter platform-view object (obfuscated name): the call DispatchRunnable kind 8 makes.
package io.flutter.plugin.platform;

public interface j_2 {
    void e(boolean value);
}
