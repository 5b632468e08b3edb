/*
 * Keeps the signed-in user's email, runs email sign-up and sign-in and Facebook binding against an
 * auth server, and restarts database replication with a server session. getInstance returns the
 * one shared instance, which loads the saved email from private SharedPreferences. Auth replies
 * arrive through HttpUtil callbacks, update the email and are posted to the main thread for the
 * native postSigninResult, postSignupResult or serverConnectionFail. restartSyncing runs a
 * background chain: it fetches session data and the remote database name, then stops any current
 * replication, starts a new one with the session cookie, and binds the Facebook user if a token
 * exists.
 */
package com.ralvenix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.ralvenix.common.running.RunningApp;
import com.ralvenix.data.ApplicationDb;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RCustomerService {
    /**
     * Replaced by each startDbSyncing call; safelyRestartSyncing stops it first when it is valid.
     */
    private ApplicationDb.DatabaseReplication databaseReplication = new ApplicationDb.DatabaseReplication();
    /**
     * Parsed reply of the session request, read for cookie_name and session_id.
     */
    private JSONObject sessionData = new JSONObject();
    private String remoteDatabaseName = "";
    private static final String EMAIL_KEY = "email";

    protected enum RequestType {
        REQUEST_SIGNIN,
        REQUEST_SIGNUP,
        REQUEST_UNKNOWN
    }

    private static RCustomerService instance;

    public void setupStorageForContext(Context context) {
        // The preferences file is named after the class's toString, so the saved email survives
        // restarts; the email is loaded at once.
        mStorage = context.getSharedPreferences(RCustomerService.class.toString(), Context.MODE_PRIVATE);
        syncWithStorage(true);
    }

    /**
     * true copies the stored email into userEmail, or an empty string if none is saved; false
     * writes userEmail out. Both do nothing before setupStorageForContext.
     */
    protected void syncWithStorage(boolean load) {
        if (mStorage != null) {
            if (load) {
                this.userEmail = mStorage.getString(EMAIL_KEY, "");
            } else {
                mStorage.edit().putString(EMAIL_KEY, this.userEmail).apply();
            }
        }
    }

    public void pingServer() {
        HttpUtil.PostRequest request = new HttpUtil.PostRequest(PING_SERVER_URL) {
            @Override
            protected boolean hasOutput() {
                return false;
            }

            @Override
            public void onResponseSuccess(String result) {
            }
        };
        request.executeAsync();
    }

    public static RCustomerService getInstance() {
        // Creates the instance lazily under a class lock and loads its storage from the
        // application context, so the first call needs RunningApp's application to be set.
        if (instance == null) {
            synchronized (RCustomerService.class) {
                if (instance == null) {
                    instance = new RCustomerService();
                    instance.setupStorageForContext(RunningApp.getApplication());
                }
            }
        }
        return instance;
    }

    public RCustomerService() {
    }

    private final String REMOTE_SERVER_HOST = "https://auth-server.example";
    private final String REMOTE_DB_SERVER_URL = REMOTE_SERVER_HOST + ":4984/";
    private final String GET_DB_TO_USE_URL = REMOTE_SERVER_HOST + "/auth/getDbToUse.php";
    private final String AUTH_SESSION_URL = REMOTE_SERVER_HOST + "/auth/auth.php";
    private final String AUTH_FB_USER_URL = REMOTE_SERVER_HOST + "/auth/fbUser.php";
    private final String AUTH_MAIL_USER_URL = REMOTE_SERVER_HOST + "/auth/registeremail.php";
    private final String LOGIN_MAIL_USER_URL = REMOTE_SERVER_HOST + "/auth/signIn.php";
    private final String PING_SERVER_URL = "https://apps-server.example/applications/ping2.php";
    /**
     * Only these database names are accepted from the server; any other reply leaves the name
     * empty and stops the sync chain.
     */
    private final List<String> possibleDbNames = Arrays.asList("atest", "production_final");
    /**
     * Set by the sign-up or sign-in entry point and reset by nativeCallOnUserAuth; it decides
     * which native callback gets the next result.
     */
    private RequestType requestType;
    private SharedPreferences mStorage = null;
    private String userEmail = "";

    class UserAuthTask {
        RequestType requestType;
        int result;

        public UserAuthTask(RequestType requestType, int result) {
            this.requestType = requestType;
            this.result = result;
        }
    }

    public void restartSyncing() {
        // The chain runs off the main thread because its requests run with execute(false) and
        // their results are read right afterward. Each step continues only when the one before it
        // succeeded.
        AsyncTask<Void, Void, Void> sync = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (RCustomerService.this.updateCurrentAppSession()) {
                    RCustomerService.this.updateInAppPurchases();

                    if (RCustomerService.this.updateRemoteDatabaseName()) {
                        RCustomerService.this.safelyRestartSyncing();
                    }
                }

                return null;
            }
        };
        sync.execute();
    }

    private boolean updateInAppPurchases() {
        return true;
    }

    private boolean updateCurrentAppSession() {
        // Cleared first, so a failed or unparsable reply leaves the object without the two keys
        // and the method returns false.
        sessionData = new JSONObject();
        HttpUtil.PostRequest request = new HttpUtil.PostRequest(AUTH_SESSION_URL) {
            @Override
            public void onResponseSuccess(String result) {
                try {
                    RCustomerService.this.sessionData = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        request.execute(false);
        // Checked right after execute(false), so it sees the reply only if that call finishes the
        // request and its callback before returning.
        return sessionData.has("cookie_name") && sessionData.has("session_id");
    }

    private boolean updateRemoteDatabaseName() {
        // Reset so that a name from an earlier run cannot pass the check below.
        remoteDatabaseName = "";
        HttpUtil.PostRequest request = new HttpUtil.PostRequest(GET_DB_TO_USE_URL) {
            @Override
            public void onResponseSuccess(String result) {
                if (possibleDbNames.contains(result)) {
                    RCustomerService.this.remoteDatabaseName = result;
                }
            }
        };
        request.execute(false);
        return !remoteDatabaseName.isEmpty();
    }

    /**
     * Any valid replication is stopped before a new one is started with the current session.
     */
    private void safelyRestartSyncing() {
        if (databaseReplication.isValid()) {
            ApplicationDb.stopDbSyncing(databaseReplication);
        }

        if (!remoteDatabaseName.isEmpty()) {
            startDbSyncing();
        }

        if (FacebookHelper.getFbToken() != null) {
            bindFacebookUser(FacebookHelper.getFbAppId(), FacebookHelper.getFbToken(), true);
        }
    }

    private void startDbSyncing() {
        try {
            // The target is the remote server on port 4984 followed by the chosen database name.
            URL remoteURL = new URL(REMOTE_DB_SERVER_URL + remoteDatabaseName);
            databaseReplication = ApplicationDb.startDbSyncing(remoteURL, getSessionValue("cookie_name"), getSessionValue("session_id"));
        } catch (MalformedURLException | JSONException e) {
            e.printStackTrace();
        }
    }

    private String getSessionValue(String settingName) throws JSONException {
        // A missing key gives an empty string, not an exception.
        if (sessionData.has(settingName)) {
            return sessionData.get(settingName).toString();
        }
        return "";
    }

    public void bindFacebookUser(final String fbId, final String accessToken, boolean async) {
        HttpUtil.PostRequest request = new HttpUtil.PostRequest(AUTH_FB_USER_URL) {
            @Override
            public void onPrepareParameters(Map<String, String> parameters) {
                super.onPrepareParameters(parameters);
                parameters.put("fbAppId", fbId);
                parameters.put("accessToken", accessToken);
                parameters.put("action", "add");
            }

            @Override
            public void onConnectionFail() {
                RCustomerService.this.nativeCallServerConnectionFail();
            }

            @Override
            public void onResponseSuccess(String result) {
            }
        };
        request.execute(async);
    }

    public void unbindFacebookUser(boolean async) {
        HttpUtil.PostRequest request = new HttpUtil.PostRequest(AUTH_FB_USER_URL) {
            @Override
            public void onPrepareParameters(Map<String, String> parameters) {
                super.onPrepareParameters(parameters);
                parameters.put("action", "remove");
            }

            @Override
            public void onConnectionFail() {
                RCustomerService.this.nativeCallServerConnectionFail();
            }

            @Override
            public void onResponseSuccess(String result) {
            }
        };

        request.execute(async);
    }

    /**
     * Marks the request as sign-up so its result goes to postSignupResult.
     */
    public void registerUserWithPassword(final String email, final String password, boolean async) {
        requestType = RequestType.REQUEST_SIGNUP;
        doUserAuthorization(email, password, AUTH_MAIL_USER_URL, async);
    }

    public void signinUserWithPassword(final String email, final String password, boolean async) {
        requestType = RequestType.REQUEST_SIGNIN;
        doUserAuthorization(email, password, LOGIN_MAIL_USER_URL, async);
    }

    public void invalidateUserAuth() {
        userEmail = "";
        syncWithStorage(false);
    }

    /**
     * Shared by sign-up and sign-in. The URL decides which server action runs, and the server
     * replies with a numeric status in which 0 means success.
     */
    private void doUserAuthorization(final String email, final String password, final String authUrlString, final boolean async) {
        HttpUtil.PostRequest request = new HttpUtil.PostRequest(authUrlString) {
            @Override
            public void onPrepareParameters(Map<String, String> parameters) {
                super.onPrepareParameters(parameters);
                parameters.put("password", password);
                parameters.put("userName", email);
            }

            @Override
            public void onResponseSuccess(String result) {
                final int authStatus = Integer.valueOf(result);
                // A successful sign-up is reported first, which captures SIGNUP and resets the
                // type. It then signs in with the same credentials, which sets SIGNIN, so the
                // second result goes to postSigninResult. Failed sign-ups and all sign-in replies
                // go to updateUserAuth.
                if (authUrlString.equalsIgnoreCase(AUTH_MAIL_USER_URL) && authStatus == 0) {
                    RCustomerService.this.nativeCallOnUserAuth(authStatus);
                    RCustomerService.this.signinUserWithPassword(email, password, async);
                } else {
                    updateUserAuth(email, password, authStatus);
                }
            }

            @Override
            public void onConnectionFail() {
                RCustomerService.this.nativeCallServerConnectionFail();
            }

            @Override
            public void onResponseFail() {
                // A failed response reaches native code as status 10.
                RCustomerService.this.nativeCallOnUserAuth(10);
            }
        };
        request.execute(async);
    }

    private void updateUserAuth(String email, String password, final int authStatus) {
        // Clears and saves an empty email first, so any non-zero status leaves the user signed
        // out.
        invalidateUserAuth();

        if (authStatus == 0) {
            userEmail = email;
            syncWithStorage(false);
        }

        nativeCallOnUserAuth(authStatus);
    }

    public boolean userIsAuthorized() {
        return !userEmail.isEmpty();
    }

    public String getRegisteredUserEmail() {
        return userEmail;
    }

    private void nativeCallOnUserAuth(final int authStatus) {
        // The type is copied into the task now because the field is reset to REQUEST_UNKNOWN
        // below, before the posted runnable runs on the main thread. A result with REQUEST_UNKNOWN
        // reaches no callback.
        final UserAuthTask userAuthTask = new UserAuthTask(requestType, authStatus);
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (userAuthTask.requestType == RequestType.REQUEST_SIGNIN) {
                    postSigninResult(userAuthTask.result);
                } else if (userAuthTask.requestType == RequestType.REQUEST_SIGNUP) {
                    postSignupResult(userAuthTask.result);
                }
            }
        });

        requestType = RequestType.REQUEST_UNKNOWN;
    }

    /**
     * Posts to the main looper so the native callback always runs on the main thread.
     */
    private void nativeCallServerConnectionFail() {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                serverConnectionFail();
            }
        });
    }

    public static native void postSigninResult(int result);

    public static native void postSignupResult(int result);

    public static native void serverConnectionFail();

}
