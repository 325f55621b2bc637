// Stand-in for a JSON encoder's configuration: the fields PluginTaskHandler.upload passes on.
package json;

public class EncoderConfig {
    public Object objectEncoders;
    public Object valueEncoders;
    public Object fallbackEncoder;
    public boolean ignoreNullValues;
}
