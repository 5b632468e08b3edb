/*
 * Reports banner show and click events for an ad unit to the backend. The constructor binds the
 * Retrofit interface to a fixed base URL. adUnitsEvents adds this device's id and returns a call
 * that has not yet run, and adUnitsEventsAsync queues that call and only logs the outcome.
 */
package com.ralvenix.data.api;

import android.util.Log;

import com.ralvenix.utils.RemoteLog;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ServerEventsService extends RetrofitBuilder {
    private static final String TAG = "ServerEventsService";

    private final ServerEventsServiceTemplate service;

    public ServerEventsService() {
        Retrofit retrofit = RetrofitBuilder.prebuild()
                .baseUrl("https://apiv1.backend.example/v1/")
                .build();
        service = retrofit.create(ServerEventsServiceTemplate.class);
    }

    /**
     * Nothing is sent until the returned call is executed or enqueued, and a Retrofit Call can run
     * only once.
     */
    public Call<ResponseBody> adUnitsEvents(String adUnitId, @BannerEvent String eventType, String bannerId) {
        return service.adUnitsEvents(adUnitId, getDeviceId(), eventType, bannerId);
    }

    public void adUnitsEventsAsync(String adUnitId, @BannerEvent String eventType, String bannerId) {
        Log.i(TAG, String.format("adUnitsEventsAsync: %s, %s, %s", adUnitId, eventType, bannerId));
        Call<ResponseBody> call = adUnitsEvents(adUnitId, eventType, bannerId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Retrofit delivers non-2xx codes to onResponse, not onFailure, so they are sent
                // to the remote log here.
                if (response.isSuccessful()) {
                    Log.i(TAG, "'adUnitsEvents' success " + response.code());
                } else {
                    RemoteLog.log("adUnitsEvents returned " + response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                RemoteLog.logException(t);
                Log.e(TAG, "'adUnitsEvents' failure. See log");
            }
        });
    }

    /**
     * Holds the accepted event strings; a plain annotation like this only marks parameters and
     * checks nothing.
     */
    public @interface BannerEvent {
        String SHOW = "show";
        String CLICK = "click";
    }
}
