/*
 * Base for the network clients in this package. Its constructor builds one OkHttpClient that uses
 * TLS from the system default trust store, the platform hostname check and a 30-second call
 * timeout. Subclasses call fetchBody for a raw GET, or queryGraphQl and fetchFrom, which build a
 * Retrofit instance around that same client. The helpers turn IOExceptions into null. queryGraphQl
 * and fetchFrom, when given a callback, queue the call and return null at once.
 */
package com.melvimex.ggwin.net.request;

import com.melvimex.ggwin.net.GraphQlApi;

import androidx.collection.ArrayMap;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class BaseApiClient {
    BaseApiClient() {
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        // OkHttp needs the socket factory and the trust manager together; both come from the
        // system default trust store.
        builder.sslSocketFactory(this.createSslSocketFactory(), this.createTrustManager());
        builder.hostnameVerifier(this.createHostnameVerifier());

        // 30 s bounds the whole call, from connecting to reading the body.
        builder.callTimeout(30 * 1000, TimeUnit.MILLISECONDS);

        this.httpClient = builder.build();
    }

    /* Protected & Private methods */

    private SSLSocketFactory createSslSocketFactory() {
        try {
            // The context trusts whatever the default trust manager trusts. A failure here throws
            // RuntimeException and aborts construction.
            SSLContext context = SSLContext.getInstance("SSL");
            context.init(null, new TrustManager[] {this.createTrustManager() }, new SecureRandom());
            return context.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private X509TrustManager createTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default CA certificates.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
            throw new IllegalStateException("No X509TrustManager available");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    HostnameVerifier createHostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                // Every host is handed to the platform default verifier, so certificate host names
                // are checked as HttpsURLConnection would check them.
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };
    }

    /**
     * Synchronous GET that returns the open body on a 2xx status; the caller must read and close
     * it. Other statuses close the response and give null, and so does an IOException. It blocks,
     * so it cannot run on the main thread.
     */
    ResponseBody fetchBody(String url) {
        // Build request
        Request.Builder builder = new Request.Builder();
        builder.url(url);

        // Execute request
        Request request = builder.build();
        try {
            Response response = this.httpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                return response.body();
            }
            response.close();
        } catch (IOException ignored) {
        }

        return null;
    }

    retrofit2.Response<ResponseBody> queryGraphQl(String url, String query, Callback<ResponseBody> callback) {
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl(url);
        retrofitBuilder.addConverterFactory(ScalarsConverterFactory.create());
        retrofitBuilder.client(this.httpClient);

        GraphQlApi api = retrofitBuilder.build().create(GraphQlApi.class);

        Map<String, String> requestMap = new ArrayMap<>();
        // All three values are strings, so the JSON carries "null" and "{}" as quoted strings and
        // query as the given text, for example "{ Ping }".
        requestMap.put("operationName", "null");
        requestMap.put("variables", "{}");
        requestMap.put("query", query);

        String requestStr = new JSONObject(requestMap).toString();
        Call<ResponseBody> call = api.postGraphQl(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestStr));

        // With a callback the call is queued and null returned at once. Without one the call runs
        // on this thread and returns the Response even for a non-2xx status, or null on
        // IOException.
        if (callback != null) {
            call.enqueue(callback);
            return null;
        } else {
            try {
                return call.execute();
            } catch (IOException ignored) { }
        }

        return null;
    }

    /**
     * Works like queryGraphQl but sends a GET to the host root through GraphQlApi.get.
     */
    retrofit2.Response<ResponseBody> fetchFrom(String url, Callback<ResponseBody> callback) {
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl(url);
        retrofitBuilder.addConverterFactory(ScalarsConverterFactory.create());
        retrofitBuilder.client(this.httpClient);

        GraphQlApi api = retrofitBuilder.build().create(GraphQlApi.class);
        Call<ResponseBody> call = api.get();

        if (callback != null) {
            call.enqueue(callback);
            return null;
        } else {
            try {
                return call.execute();
            } catch (IOException ignored) { }
        }

        return null;
    }

    /* Members */

    protected OkHttpClient httpClient;
}
