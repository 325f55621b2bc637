// Stand-in for the Google Play services API client SoundPlayer's token role builds: only its
// constructor and API descriptor.
package apiclient;

import android.content.Context;

import apicommon.ClientOptions;
import apicommon.ClientSettings;
import apidefs.ApiDescriptor;

public class ServiceClient {
    public static final ApiDescriptor API = new ApiDescriptor();

    public ServiceClient(Context context, ApiDescriptor api, ClientOptions options, ClientSettings settings) {
    }
}
