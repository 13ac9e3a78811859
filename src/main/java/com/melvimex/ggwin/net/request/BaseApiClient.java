package com.melvimex.ggwin.net.request;

import com.melvimex.ggwin.net.GraphQlApi;

import d.a0;
import d.b0;
import d.c0;
import d.d0;
import d.v;
import d.x;

import f.r;
import f.s;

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
        x.b_2 builder = new x().v();
        builder.f(this.createSslSocketFactory(), this.createTrustManager());
        builder.d(this.createHostnameVerifier());

        builder.b(30 * 1000, TimeUnit.MILLISECONDS);

        this.httpClient = builder.a();
    }

    /* Protected & Private methods */

    private SSLSocketFactory createSslSocketFactory() {
        try {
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
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };
    }

    d0 fetchBody(String url) {
        // Build request
        a0.a_2 builder = new a0.a_2();
        builder.h(url);

        // Execute request
        a0 request = builder.a();
        try {
            c0 response = this.httpClient.b(request).c();
            if (response.O()) {
                return response.a();
            }
        } catch (IOException ignored) {
        }

        return null;
    }

    r<d0> queryGraphQl(String url, String query, f.d_2<d0> callback) {
        s.b_2 retrofitbuilder = new s.b_2();
        retrofitbuilder.b(url);
        retrofitbuilder.a(f.x.a.a_2.f());
        retrofitbuilder.f(this.httpClient);

        GraphQlApi api = retrofitbuilder.d().b(GraphQlApi.class);

        Map<String, String> requestMap = new b.c.a_2<>();
        requestMap.put("operationName", "null");
        requestMap.put("variables", "{}");
        requestMap.put("query", query);

        String requestStr = new JSONObject(requestMap).toString();
        f.b_2<d0> bodyInstance = api.postGraphQl(b0.c(v.d("application/json; charset=utf-8"), requestStr));

        if (callback != null) {
            bodyInstance.A(callback);
            return null;
        } else {
            try {
                return bodyInstance.c();
            } catch (IOException ignored) { }
        }

        return null;
    }

    r<d0> fetchFrom(String url, f.d_2<d0> callback) {
        s.b_2 retrofitbuilder = new s.b_2();
        retrofitbuilder.b(url);
        retrofitbuilder.a(f.x.a.a_2.f());
        retrofitbuilder.f(this.httpClient);

        GraphQlApi api = retrofitbuilder.d().b(GraphQlApi.class);
        f.b_2<d0> bodyInstance = api.get();

        if (callback != null) {
            bodyInstance.A(callback);
            return null;
        } else {
            try {
                return bodyInstance.c();
            } catch (IOException ignored) { }
        }

        return null;
    }

    /* Members */

    protected x httpClient;
}
