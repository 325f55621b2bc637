// Stand-in for the datatransport JSON encoder holder: the field PluginTaskHandler.upload reads.
package encoding;

public class EncoderHolder {
    public Object config;
}
