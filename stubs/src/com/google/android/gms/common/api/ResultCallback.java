// Plain stand-in for Play services' ResultCallback: receives a call's result on the main thread.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
