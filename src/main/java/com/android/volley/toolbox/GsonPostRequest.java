/*
 * Sends a prebuilt JSON string through JsonRequest and hands the listener the reply body as plain
 * text instead of parsed JSON, with a cache entry built from the reply headers.
 */
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;

public class GsonPostRequest extends JsonRequest<String>{

    public GsonPostRequest(int method, String url, String jsonRequest,Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // A null body decodes to an empty string.
        byte[] data = (response.data == null)?new byte[0]:response.data;
        String responseString = null;
        try {
            responseString = new String(data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e){
            // Falls back to the platform default charset when the header names one this runtime
            // lacks.
            responseString = new String(data);
        }
        return Response.success(responseString,
                HttpHeaderParser.parseCacheHeaders(response));
    }
}
