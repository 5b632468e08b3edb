/*
 * Declares two Retrofit GET endpoints resolved against the caller's base URL; each sends device,
 * build and app identifiers plus a JSON array string as query parameters and returns an unexecuted
 * Call yielding the raw response body.
 */
package com.ralvenix.data.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

interface PurchaseTrackingServiceTemplate {

    /**
     * The ids value is a JSON array string that Retrofit URL-encodes into the query.
     */
    @GET("purchases.php")
    Call<ResponseBody> purchases(@Query("device_id") String deviceId,
                                 @Query("buildVersion") String buildVersion,
                                 @Query("app_id") String appId,
                                 @Query("ids") String inAppsJSONArray);


    /**
     * The in_apps value is also a JSON array string sent in the query.
     */
    @GET("markPostedPurchases.php")
    Call<ResponseBody> markPostedPurchases(@Query("device_id") String deviceId,
                                           @Query("buildVersion") String buildVersion,
                                           @Query("app_id") String appId,
                                           @Query("in_apps") String inAppsJSONArray);

}
