/*
 * Declares the Retrofit endpoint for ad unit events: a POST to a path that holds the ad unit id,
 * with device, event and banner ids as query parameters and the API key header.
 */
package com.ralvenix.data.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

interface ServerEventsServiceTemplate {
    @Headers(RetrofitBuilder.API_KEY_HEADER)
    @POST("ad_units/{ad_unit_id}/events/")
    Call<ResponseBody> adUnitsEvents(@Path("ad_unit_id") String ad_unit_id,
                                     @Query("device_id") String device_id,
                                     @Query("event_type") String event_type,
                                     @Query("banner_id") String banner_id);
}
