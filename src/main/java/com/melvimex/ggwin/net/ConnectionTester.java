package com.melvimex.ggwin.net;

import androidx.collection.ArrayMap;

import app.core.AppEnvironment;
import app.core.AppLogger;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionTester {
    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    private OkHttpClient httpClient;

    public ConnectionTester() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Each of the three client timeouts is 2 seconds; together they can outlast the 3-second
        // wait in ping().
        builder.connectTimeout(2, TimeUnit.SECONDS);
        builder.readTimeout(2, TimeUnit.SECONDS);
        builder.writeTimeout(2, TimeUnit.SECONDS);
        this.httpClient = builder.build();
    }

    private JSONObject runPingRequest(Request request) {
        Exception exception = null;
        int statusCode = 0;
        long t1 = System.currentTimeMillis();
        long t2 = 0;
        // On success or failure t2 is set, so duration always measures the time spent on the
        // request. A status code of 0 means no response arrived.
        try (final Response response = this.httpClient.newCall(request).execute()) {
            t2 = System.currentTimeMillis();
            statusCode = response.code();
        } catch (Exception e) {
            exception = e;
            t2 = System.currentTimeMillis();
            AppLogger.error("ConnectionAbility", "連線測試異常:" + e.getMessage());
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("duration", t2 - t1 /* 毫秒數 */);
            jsonObject.put("code", statusCode /* HTTP狀態碼 */);
            jsonObject.put("error", exception == null ? null : exception.getMessage() /* 例外錯誤 */);
        } catch (JSONException e) {
        }
        return jsonObject;
    }

    public JSONObject ping(String endpoint) {
        // The endpoint must have no trailing slash, because the path is appended directly.
        String url = endpoint + "/APIV2/GraphQL";

        Map<String, Object> dataMap = new ArrayMap<>();
        {
            dataMap.put("operationName", "null");
            dataMap.put("variables", "{}");
            // Sends a minimal GraphQL "{ Ping }" query as JSON.
            dataMap.put("query", "{ Ping }");
        }

        String json = new JSONObject(dataMap).toString();
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json);
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.addHeader("User-Agent", "ConnectionTester/1.0 " + AppEnvironment.getInstance().getUserAgent());
        builder.post(body);
        final Request request = builder.build();
        try {
            // Each ping has its own result, which a ping still running from an earlier call cannot
            // overwrite.
            JSONObject[] result = new JSONObject[1];
            Thread thread = new Thread(() -> {
                result[0] = this.runPingRequest(request);
            });
            thread.start();
            // The caller waits at most 3000 ms; a request still running by then has no result.
            thread.join(3000);
            if (result[0] != null) {
                AppLogger.error("ConnectionAbility", "網路測試結果:\n" + result[0].toString(4));
            }
            return result[0];
        } catch (InterruptedException | JSONException e) {
            e.printStackTrace();
        }
        // Null is returned when the wait is interrupted, runs out, or the result cannot be formatted.
        return null;
    }
}
