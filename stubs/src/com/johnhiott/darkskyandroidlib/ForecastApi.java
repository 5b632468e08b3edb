// Plain stand-in for the DarkSky weather client (com.johnhiott:darkskyandroidlib, not served): it
// keeps the API key it is created with; the weather service itself is not reachable.
package com.johnhiott.darkskyandroidlib;

public class ForecastApi {
    private static ForecastApi instance;

    private final String apiKey;

    private ForecastApi(String apiKey) {
        this.apiKey = apiKey;
    }

    public static synchronized void create(String apiKey) {
        instance = new ForecastApi(apiKey);
    }
}
