/*
 * Sends one POST per call through the OkHttpClient handed to its Builder and reports only the HTTP
 * status. The Builder must be given an OkHttpClient before build, since post calls it directly.
 * baseUrl and the url argument are joined by plain string concatenation and parsed as one URL, so
 * together they must form a full URL. Query params are encoded by HttpUrl, and each header
 * replaces any earlier one of the same name.
 */
package com.tapsdk.tapad.internal.network;

import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts raw bodies with the given headers through one OkHttpClient.
 */
public class HttpClient {
    private final String baseUrl;
    private final OkHttpClient okHttpClient;

    private HttpClient(Builder builder) {
        baseUrl = builder.baseUrl;
        okHttpClient = builder.okHttpClient;
    }

    /**
     * POSTs the body to baseUrl + url, params going into the query, and returns the status code.
     */
    public int post(String url, Map<String, String> params, Map<String, String> headers, byte[] body)
            throws IOException {
        HttpUrl.Builder urlBuilder = HttpUrl.get(baseUrl + url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                urlBuilder.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        Request.Builder request = new Request.Builder()
                .url(urlBuilder.build())
                .post(RequestBody.create(null, body));
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
        }
        // Non-2xx codes are returned, not thrown; only I/O failures throw. Closing the Response
        // here frees the connection even though the body is never read.
        try (Response response = okHttpClient.newCall(request.build()).execute()) {
            return response.code();
        }
    }

    public static class Builder {
        private String baseUrl = "";
        private OkHttpClient okHttpClient;

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder okHttpClient(OkHttpClient okHttpClient) {
            this.okHttpClient = okHttpClient;
            return this;
        }

        public HttpClient build() {
            return new HttpClient(this);
        }
    }
}
