// Stand-in for the speech_to_text Flutter plugin: the channel JobTask kind 17 reports errors on.
package speech;

import io.flutter.plugin.common.MethodChannel;

public class SpeechToTextPlugin {
    public MethodChannel channel;
}
