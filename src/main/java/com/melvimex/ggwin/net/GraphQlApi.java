/*
 * Retrofit endpoints on the client's base URL: a POST of a JSON body to the GraphQL path, and a
 * GET of the root.
 */
package com.melvimex.ggwin.net;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface GraphQlApi {
    @POST("/APIV2/GraphQL")
    Call<ResponseBody> postGraphQl(@Body RequestBody requestBody);

    @GET("/")
    Call<ResponseBody> get();
}
