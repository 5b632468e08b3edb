/*
 * Connects the game's activity to the Facebook SDK for logging in and for sharing links, and
 * reports each outcome to the native game through BackendForNativeCode. One shared instance holds
 * the activity last passed to getInstance and a CallbackManager. onCreate must create that manager
 * before loginToFb, onActivityResult or any share, and onDestroy detaches the login callback. A
 * successful login also fetches the profile into CouchbaseDAO and binds the Facebook user through
 * RCustomerService.
 */
package com.ralvenix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.ralvenix.common.running.RunningApp;
import com.ralvenix.data.AppConfiguration;
import com.ralvenix.data.CouchbaseDAO;

import java.util.Arrays;
import java.util.List;

/**
 * Facebook login and sharing for the game's activity. Results of the login and of the posts go
 * to the game.
 */
public class FacebookHelper {
    private static final String TAG = "FacebookHelper";
    /**
     * Login asks only for read permissions: the public profile and email.
     */
    private static final List<String> READ_PERMISSIONS = Arrays.asList("public_profile", "email");
    /**
     * Created on first use and kept for the life of the process. getInstance is synchronized, so
     * two threads can't create two instances.
     */
    private static FacebookHelper instance;

    private Activity activity;
    private CallbackManager callbackManager;

    public static synchronized FacebookHelper getInstance(Context context) {
        if (instance == null) {
            instance = new FacebookHelper();
        }
        // Rebound on every call, so the latest caller's activity is used for login and share
        // dialogs. The context must be an Activity or the cast fails.
        instance.activity = (Activity) context;
        return instance;
    }

    public static boolean isSessionOpened() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // A token that exists but has expired counts as no session.
        return token != null && !token.isExpired();
    }

    public static String getFbToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token == null ? null : token.getToken();
    }

    public static String getFbAppId() {
        return AppConfiguration.getFacebookAppId();
    }

    public void onCreate(Bundle savedInstanceState) {
        // A new manager is made on each onCreate. Login and share callbacks must use this one for
        // onActivityResult to reach them.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The profile request runs asynchronously, so the native game may hear fbLoggedIn
                // before the profile is stored.
                requestProfile(loginResult.getAccessToken());
                RCustomerService.getInstance().bindFacebookUser(getFbAppId(), getFbToken(), true);
                BackendForNativeCode.execNativeMethod(FacebookHelper::fbLoggedIn);
            }

            @Override
            public void onCancel() {
                BackendForNativeCode.execNativeMethod(FacebookHelper::fbLoginCanceled);
            }

            @Override
            public void onError(FacebookException error) {
                Log.w(TAG, error);
                BackendForNativeCode.execNativeMethod(FacebookHelper::fbLoginFailed);
            }
        });
    }

    public void onDestroy() {
        LoginManager.getInstance().unregisterCallback(callbackManager);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        // The activity's onActivityResult must forward here, or neither login nor share callbacks
        // fire.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void loginToFb() {
        LoginManager.getInstance().logInWithReadPermissions(activity, READ_PERMISSIONS);
    }

    /**
     * The title, description and picture go to the Facebook app's share screen; without the app
     * the web dialog shows the link and the description as the quote.
     */
    public void postAchievmentAndroid(AchievementToShareInFb achievement) {
        share(new ShareLinkContent.Builder()
                .setContentTitle(achievement.title)
                .setContentDescription(achievement.description)
                .setImageUrl(getPreviewImage(achievement.pictureName))
                .setQuote(achievement.description)
                .setContentUrl(getShareLink())
                .build());
    }

    public void postTrainingEndAndroid(WorkoutToShareInFb workout) {
        // The quote carries the message, and the ref tags the post with the training log id.
        share(new ShareLinkContent.Builder()
                .setQuote(workout.message)
                .setRef(workout.trainingLogId)
                .setContentUrl(getShareLink())
                .build());
    }

    private void share(ShareContent content) {
        ShareDialog dialog = new ShareDialog(activity);
        // Each share registers a new callback on the shared manager. Every outcome reaches the
        // game as fbPostCompleted, true only on success.
        dialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                BackendForNativeCode.execNativeMethod(() -> fbPostCompleted(true));
            }

            @Override
            public void onCancel() {
                BackendForNativeCode.execNativeMethod(() -> fbPostCompleted(false));
            }

            @Override
            public void onError(FacebookException error) {
                Log.w(TAG, error);
                BackendForNativeCode.execNativeMethod(() -> fbPostCompleted(false));
            }
        });
        dialog.show(content);
    }

    /**
     * The link configured for Facebook posts, else the application's sharing link.
     */
    private static Uri getShareLink() {
        String link = AppConfiguration.getAppLinkUrlFB();
        if (link == null) {
            link = RunningApp.getApplication().getUrlForAppSharingInFacebook();
        }
        // With neither link configured, the content has no URL.
        return link == null ? null : Uri.parse(link);
    }

    /**
     * The picture under the configured preview image address, or none while no address is set.
     */
    private static Uri getPreviewImage(String pictureName) {
        String previewImageUrl = AppConfiguration.getPreviewImageUrl();
        // withAppendedPath adds the picture name as one encoded path segment after the base
        // address.
        return previewImageUrl == null ? null : Uri.withAppendedPath(Uri.parse(previewImageUrl), pictureName);
    }

    /**
     * Stores the user's name, email, id and birthday in the profile; without an answer the
     * profile keeps what it had.
     */
    private static void requestProfile(AccessToken token) {
        GraphRequest request = GraphRequest.newMeRequest(token, (object, response) -> {
            // optString gives an empty string for a field the response lacks, such as an email the
            // user did not share.
            if (object != null) {
                CouchbaseDAO.saveFbProfile(object.optString("name"), object.optString("email"),
                        object.optString("id"), object.optString("birthday"));
            }
        });
        Bundle parameters = new Bundle();
        // Names the four fields the callback reads.
        parameters.putString("fields", "id,name,email,birthday");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Implemented in the native game and called only through BackendForNativeCode.
     */
    private static native void fbLoggedIn();

    private static native void fbLoginCanceled();

    private static native void fbLoginFailed();

    private static native void fbPostCompleted(boolean success);
}
