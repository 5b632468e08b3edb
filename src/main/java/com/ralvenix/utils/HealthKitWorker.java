/*
 * Static entry points that pass health data to the GoogleFitHelper singleton. They convert units
 * along the way: seconds to milliseconds, and double to float. On a successful connection it sets
 * an authorization flag, reads the profile into CouchbaseDAO and signals native code through
 * BackendForNativeCode.
 */
package com.ralvenix.utils;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;

import com.annimon.stream.function.Consumer;
import com.ralvenix.data.CouchbaseDAO;

import java.util.Date;

import org.cocos2dx.lib.Cocos2dxActivity;

@Keep
final class HealthKitWorker {



//region GoogleFit integration

    private static boolean hkFullyAuthorized = false;

    private HealthKitWorker() {
        // a helper class
    }

    /**
     * The profile read is started before the connection is reported, so notifyConnected is queued
     * after notifyProfileRead.
     */
    static void requestHealthPermissions() {
        GoogleFitHelper.instance().attachFitnessClient(
                (FragmentActivity)Cocos2dxActivity.getContext(), new TaskCompletionHandler() {
                    @Override
                    public void success() {
                        hkFullyAuthorized = true;
                        readUserProfile((v) -> {
                            BackendForNativeCode.execNativeMethod(HealthKitWorker::notifyConnected);
                        });
                    }

                    @Override
                    public void error(String cause) {
                        hkFullyAuthorized = false;
                        RemoteLog.log(cause);
                    }
                }
        );
    }

    static boolean isHKFullyAuthorized() {
        return hkFullyAuthorized;
    }

    static void logWeight(double weightValue) {
        GoogleFitHelper.instance().updateWeightSample(System.currentTimeMillis(), (float)weightValue);
    }

    static void logHeight(double heightValue) {
        GoogleFitHelper.instance().insertHeightSample(System.currentTimeMillis(), (float)heightValue);
    }

    /**
     * Timestamps and duration arrive in seconds and are multiplied by 1000; for example, a
     * duration of 1.5 becomes 1500 ms.
     */
    static void saveNewWorkout(String workoutId, String workoutName, int distance, double caloriesBurned, double dateStartTs, double dateStopTs, double duration) {
        GoogleFitHelper.instance().syncWorkouts(workoutId, workoutName, new Date((long)(dateStartTs * 1000)),
                new Date((long)(dateStopTs * 1000)), (float)caloriesBurned, distance, (long)(duration * 1000));
    }


    /**
     * A missing weight or height (0) is not saved. The saved weight is stamped with the current
     * time in seconds, and the callback may be null.
     */
    static void readUserProfile(Consumer<Void> callback) {
        GoogleFitHelper.instance().requestUserProfile((profile) -> {
            if (profile.getWeight() > 0) {
                CouchbaseDAO.saveWeight(profile.getWeight(), System.currentTimeMillis() / 1000.0);
            }
            if (profile.getHeight() > 0) {
                // Undoes GoogleFitHelper's division by 100, so a stored 1.8 is saved as 180.
                CouchbaseDAO.saveHeight(profile.getHeight() * 100);
            }
            BackendForNativeCode.execNativeMethod(HealthKitWorker::notifyProfileRead);

            if (callback != null) {
                callback.accept(null);
            }
        });
    }

    static void readUserProfile() {
        readUserProfile(null);
    }

    private static native void notifyProfileRead();
    private static native void notifyConnected();

//endregion

}
