package citrix.okhttp3;

import citrix.InterceptMethod;

import okhttp3.Call;

/**
 * Static counterparts of {@link okhttp3.OkHttpClient}; thiz must be one.
 */
public class OkHttpClient {

    @InterceptMethod
    public static Call newCall(Object thiz, okhttp3.Request request) {
        return ((okhttp3.OkHttpClient) thiz).newCall(request);
    }
}
