// Stand-in for datatransport's HTTP upload backend: the fields PluginTaskHandler.upload reads.
package backend;

import encoding.EncoderHolder;

public class UploadBackend {
    public int readTimeout;
    public EncoderHolder encoder;
}
