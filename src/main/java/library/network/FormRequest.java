package library.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * A Volley request whose url travels in the params map under "url"; the other entries are the
 * form fields sent with a POST. The reply goes to the listener with the request code.
 */
public class FormRequest extends Request<String> {
    private final HashMap<String, String> params;
    private final int requestCode;
    private final ResultListener listener;

    /**
     * Either listener may be null.
     */
    public FormRequest(int method, HashMap<String, String> params, int requestCode, ResultListener listener,
                       Response.ErrorListener errorListener) {
        // The url is read from the caller's map before it is copied. Without a "url" entry Volley
        // gets a null url.
        super(method, params.get("url"), errorListener);
        // A copy, so removing "url" leaves the caller's map intact and keeps the url out of the
        // form fields.
        this.params = new HashMap<>(params);
        this.params.remove("url");
        this.requestCode = requestCode;
        this.listener = listener;
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley sends these as the form body only for methods that carry a body, such as POST.
        // With GET they are not sent.
        return params;
    }

    /**
     * Reads the body in the charset the server names, UTF-8 when it names none.
     */
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String body = new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
        return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        // Only successful replies arrive here. Failures go to the error listener, which may also
        // be null.
        if (listener != null)
            listener.onUploadResult(response, requestCode);
    }
}
