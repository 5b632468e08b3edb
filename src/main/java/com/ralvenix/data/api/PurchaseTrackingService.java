package com.ralvenix.data.api;

import com.google.gson.Gson;
import com.ralvenix.extensions.MapX;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;

public class PurchaseTrackingService extends RetrofitBuilder {

    private final PurchaseTrackingServiceTemplate service;


    public PurchaseTrackingService() {
        Retrofit retrofit = prebuild()
                .baseUrl("https://tracking.purchases.example/")
                .build();
        service = retrofit.create(PurchaseTrackingServiceTemplate.class);
    }

    /**
     * Fetch purchases details array from the purchases tracking database.
     *
     * @param productIds List of product IDs that we want the fetch details for
     * @return network Call
     */
    public Call<ResponseBody> purchases(List<String> productIds) {
        // Only the String.hashCode of each id is sent, never the id text. The Java spec fixes that
        // hash, so one id maps to the same integer on every device. A null id throws
        // NullPointerException.
        List<Integer> holder = new ArrayList<>(productIds.size());

        for (String id : productIds)
            holder.add(id.hashCode());

        // An empty list still makes a request, with ids "[]".
        return service.purchases(getDeviceId(), getBuildVersion(), getAppId(), new Gson().toJson(holder));
    }

    /**
     * Notify the purchases tracking database that purchases were posted.
     *
     * @param transactionIds List of transaction IDs
     * @return network Call
     */
    public Call<ResponseBody> markPostedPurchases(List<String> transactionIds) {

        List<Map<String, Integer>> holder = new ArrayList<>(transactionIds.size());

        // Each entry carries the same hash under both transaction_id and original_transaction_id.
        for (String inApp : transactionIds)
            holder.add(MapX.map(
                    "transaction_id", inApp.hashCode(),
                    "original_transaction_id", inApp.hashCode()
            ));

        return service.markPostedPurchases(getDeviceId(), getBuildVersion(), getAppId(), new Gson().toJson(holder));
    }

}
