package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Una petición que devuelve el cuerpo como una respuesta completa. El cuerpo enviado se codifica en UTF-8.
 */
public class StringResponseRequest extends Request<StringResponse> {

    /**
     * Default charset for JSON request.
     */
    private static final String PROTOCOL_CHARSET = "utf-8";
    /**
     * Content type for request.
     */
    private static final String PROTOCOL_CONTENT_TYPE =
            String.format("application/json; charset=%s", PROTOCOL_CHARSET);
    private final Response.Listener<StringResponse> mListener;
    private String mRequestBody;
    /**
     * Null until parseNetworkResponse runs.
     */
    private NetworkResponse networkResponse;
    private final Map<String, String> httpHeaders = new HashMap<String, String>();

    /**
     * Creates a new request with the given method.
     *
     * @param method        the request {@link Method} to use
     * @param url           URL to fetch the string at
     * @param listener      Listener to receive the String response
     * @param errorListener Error listener, or null to ignore errors
     */
    public StringResponseRequest(int method, String url, Response.Listener<StringResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mListener = listener;
    }

    /**
     * Creates a new request with the given method.
     *
     * @param method        the request {@link Method} to use
     * @param url           URL to fetch the string at
     * @param requestBody   String data to send
     * @param listener      Listener to receive the String response
     * @param errorListener Error listener, or null to ignore errors
     */
    public StringResponseRequest(int method, String url, String requestBody, Response.Listener<StringResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mListener = listener;
        this.mRequestBody = requestBody;
    }

    public StringResponseRequest(String url, Response.Listener<StringResponse> listener, Response.ErrorListener errorListener){
        // GET with no body, so getBody returns null.
        this(Request.Method.GET,url,listener,errorListener);
    }

    /**
     * Metodo final para enviar la respuesta al listener.
     */
    @Override
    protected void deliverResponse(StringResponse response) {
        // listener must be non-null; neither constructor checks it.
        this.mListener.onResponse(response);
    }

    /**
     * Genera la respuesta.
     */
    @Override
    protected Response<StringResponse> parseNetworkResponse(NetworkResponse response) {
        // Kept so getNetworkResponse can expose status and headers after parsing.
        this.networkResponse = response;
        // A missing body becomes an empty string.
        byte[] data = (response.data == null)?new byte[0]:response.data;
        String responseString = null;
        try {
            responseString = new String(data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e){
            // Falls back to the platform default charset when the header names an unsupported one.
            responseString = new String(data);
        }

        StringResponse stringResponse = new StringResponse(this, response, responseString);
        // Cache entry is built from the same response carried inside StringResponse.
        return Response.success(stringResponse, HttpHeaderParser.parseCacheHeaders(response));
    }

    public void setHttpHeaders(Map<String,String> headers){
        // Each entry goes through setHttpHeader in map order; a null map throws
        // NullPointerException.
        for(String key:headers.keySet()){
            this.setHttpHeader(key,headers.get(key));
        }
    }

    public void setHttpHeader(String key, String value) {
        this.httpHeaders.put(key, value);
    }

    /**
     * The headers set through setHttpHeader(s); Volley sends these with the request.
     */
    @Override
    public Map<String, String> getHeaders() {
        return this.httpHeaders;
    }

    public NetworkResponse getNetworkResponse() {
        return this.networkResponse;
    }

    @Override
    public String getPostBodyContentType() {
        return getBodyContentType();
    }

    @Override
    public byte[] getPostBody() {
        return getBody();
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        byte[] body = null;
        try {
            // A null request body sends no body; UTF-8 is always supported by Java, so the catch
            // only logs.
            body = mRequestBody == null ? null : mRequestBody.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                    mRequestBody, PROTOCOL_CHARSET);
        }
        return body;
    }
}
