/*
 * A plain holder that StringResponseRequest.parseNetworkResponse fills with the request itself,
 * its raw NetworkResponse and the body decoded to text, so a listener can reach headers and status
 * next to the text.
 */
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;

/**
 * Representa una respuesta de la plataforma. Contiene el cuerpo de la respuesta y la respuesta original.
 */
public class StringResponse {
    /**
     * The undecoded reply, whose data bytes and headers stay available beside the decoded body.
     */
    NetworkResponse networkResponse;
    StringResponseRequest request;
    String body;

    public StringResponse(StringResponseRequest request, NetworkResponse networkResponse, String body) {
        this.networkResponse = networkResponse;
        this.request = request;
        this.body = body;
    }

    public StringResponseRequest getRequest() {
        return request;
    }

    public void setRequest(StringResponseRequest request) {
        this.request = request;
    }

    public NetworkResponse getNetworkResponse() {
        return networkResponse;
    }

    public void setNetworkResponse(NetworkResponse networkResponse) {
        this.networkResponse = networkResponse;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
