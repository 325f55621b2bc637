// Stand-in for the datatransport upload request that PluginTaskHandler.upload reads (URL, body, API key, cookie).
package messaging;

public class ProtocolRouter {
    public Object target;
    public Object content;
    public Object extra;
    public Object text;
}
