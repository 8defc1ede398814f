/*
 * One cached response: request path, body text and MD5 sent as ETag.
 */
package com.tortarix.mobile.preload;

public class PreloadData {
    public String url;
    public String data;
    public String md5;
}
