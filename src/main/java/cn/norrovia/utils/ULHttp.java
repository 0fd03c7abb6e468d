/*
 * Sends GET and POST requests through one shared OkHttp client without blocking; each answer or
 * failure reaches the caller's Callback on an OkHttp worker thread.
 */
package cn.norrovia.utils;

import java.util.Map;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class ULHttp {
    private static final OkHttpClient client = new OkHttpClient();

    public static void get(String url, Callback callback) {
        Request request = new Request.Builder().url(url).get().build();
        client.newCall(request).enqueue(callback);
    }

    public static void post(String url, Map<String, String> headers, RequestBody body, Callback callback) {
        Request.Builder builder = new Request.Builder().url(url).post(body);
        // header() replaces any earlier value of the same name, and headers must not be null.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        client.newCall(builder.build()).enqueue(callback);
    }

    // the caller's headers name the content type
    public static RequestBody createBody(byte[] content) {
        // A null media type adds no Content-Type of its own.
        return RequestBody.create(content, null);
    }
}
