// Stand-in for datatransport's upload response (status, redirect, wait time, cookie).
package backend;

import java.net.URL;

public class UploadResponse {
    public final int code;
    public final URL redirect;
    public final long waitMillis;
    public final String cookie;

    public UploadResponse(int code, URL redirect, long waitMillis, String cookie) {
        this.code = code;
        this.redirect = redirect;
        this.waitMillis = waitMillis;
        this.cookie = cookie;
    }
}
