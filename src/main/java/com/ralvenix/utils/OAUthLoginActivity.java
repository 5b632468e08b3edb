/*
 * Runs an OAuth 1.0a login in a WebView through Scribe; subclasses supply the provider API class,
 * keys, callback URL, callback scheme, verifier parameter name and the SharedPreferences file id.
 * onCreate sets up the progress dialog and WebView and calls askOAuth. askOAuth builds
 * oauthService and fetches requestToken on a background thread, then loads the authorization URL
 * on the UI thread. When the page navigates to a URL containing the scheme,
 * saveAccessTokenAndFinish trades the verifier for an access token on another thread, stores it
 * under "oauth_token" and "oauth_token_secret", sets the result code and finishes. The static
 * helpers read and clear those stored values and sign POST requests with them.
 */
package com.ralvenix.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.ralvenix.running_common.R;

import java.util.HashMap;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * Handles generic part of 1.0a oauth authorization flow.
 * For each oauth service there is child activities.
 */
public abstract class OAUthLoginActivity extends Activity {

    private WebView oauthLoginWebView;
    private ProgressDialog mProgressDialog;
    /**
     * Written by the askOAuth thread and read by saveAccessTokenAndFinish, which needs it to trade
     * the verifier for the access token.
     */
    private Token requestToken;

    /**
     * Built by askOAuth; it stays null if building the service throws.
     */
    protected OAuthService oauthService;

    /**
     * When null, the service is built without a callback.
     */
    private String oauthCallbackUrl;
    public String oauthConsumerKey;
    public String oauthConsumerSecret;

    /**
     * Codes passed to setResult. They differ from the default RESULT_CANCELED, which a caller gets
     * when askOAuth fails and finishes without setting a result.
     */
    public static final int OAUTH_LOGIN_RESULT_CODE_SUCCESS = 1;
    public static final int OAUTH_LOGIN_RESULT_CODE_FAILURE = 2;

    protected abstract String getOauthId();

    protected abstract String getOauthScheme();

    protected abstract String getConsumerKey();

    protected abstract String getConsumerSecret();

    protected abstract String getCallBackUrl();

    protected abstract String getOauthVerifierParamString();

    protected abstract Class<? extends DefaultApi10a> getClassId();


    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauth_login);
        ((Button) findViewById(R.id.oauth_login_close_button)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing the screen by hand counts as a failed login.
                        setResult(OAUTH_LOGIN_RESULT_CODE_FAILURE);
                        finish();
                    }
                }
        );

        oauthConsumerKey = getConsumerKey();
        oauthConsumerSecret = getConsumerSecret();
        oauthCallbackUrl = getCallBackUrl();

        if (oauthConsumerKey == null || oauthConsumerSecret == null) {
            Log.e("T4JTwitterLogin", "ERROR: Consumer Key and Consumer Secret required!");
            setResult(OAUTH_LOGIN_RESULT_CODE_FAILURE);
            finish();
        }

        // Not cancelable, so the user cannot dismiss it while the request token is fetched. The
        // WebView client hides it when a page finishes loading and shows it again when the next
        // page starts.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();

        oauthLoginWebView = (WebView) findViewById(R.id.oauth_login_web_view);

        oauthLoginWebView.requestFocus(View.FOCUS_DOWN);
        oauthLoginWebView.getSettings().setJavaScriptEnabled(true);
        oauthLoginWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.requestFocus(View.FOCUS_DOWN);
                // A plain substring test: any URL containing the scheme string is taken as the
                // callback. Returning true stops the WebView from loading it.
                if (url.contains(getOauthScheme())) {
                    Uri uri = Uri.parse(url);
                    saveAccessTokenAndFinish(uri);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (mProgressDialog != null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (mProgressDialog != null && !mProgressDialog.isShowing()) mProgressDialog.show();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any page load error ends the activity with the failure code.
                setResult(OAUTH_LOGIN_RESULT_CODE_FAILURE);
                finish();
            }
        });

        Log.d("T4JTwitterLogin", "ASK OAUTH");
        askOAuth();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Does the token exchange on a new thread because it is a network call, which Android does not
     * allow on the main thread. Any exception from reading preferences or from the exchange sets
     * the failure code. commit writes both values synchronously before finish runs.
     */
    private void saveAccessTokenAndFinish(final Uri uri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String verifier
                        = uri.getQueryParameter(getOauthVerifierParamString());
                try {
                    SharedPreferences shPref = getSharedPreferences(getOauthId(), Context.MODE_PRIVATE);
                    Verifier v = new Verifier(verifier);
                    Token tok = OAUthLoginActivity.this.oauthService.getAccessToken(requestToken, v);
                    SharedPreferences.Editor edt = shPref.edit();
                    edt.putString("oauth_token", tok.getToken());
                    edt.putString("oauth_token_secret", tok.getSecret());
                    edt.commit();

                    setResult(OAUTH_LOGIN_RESULT_CODE_SUCCESS);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (e.getMessage() != null)
                        Log.e("T4JTwitterLogin", e.getMessage());
                    else
                        Log.e("T4JTwitterLogin", "ERROR: Twitter callback failed");
                    setResult(OAUTH_LOGIN_RESULT_CODE_FAILURE);
                }
                finish();
            }
        }).start();
    }

    /**
     * Checks only the token, not its secret.
     */
    public static boolean isConnected(Context ctx, String id) {
        SharedPreferences pref = ctx.getSharedPreferences(id, Context.MODE_PRIVATE);
        return pref.getString("oauth_token", null) != null;
    }

    public static void logOutOfService(Context ctx, String id) {
        SharedPreferences pref = ctx.getSharedPreferences(id, Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = pref.edit();
        // Putting null removes the key in SharedPreferences, so isConnected returns false
        // afterwards.
        edt.putString("oauth_token", null);
        edt.putString("oauth_token_secret", null);
        edt.commit();
    }

    public static String getAccessToken(Context ctx, String id) {
        SharedPreferences pref = ctx.getSharedPreferences(id, Context.MODE_PRIVATE);
        return pref.getString("oauth_token", null);
    }

    public static String getAccessTokenSecret(Context ctx, String id) {
        SharedPreferences pref = ctx.getSharedPreferences(id, Context.MODE_PRIVATE);
        return pref.getString("oauth_token_secret", null);
    }

    /**
     * Both parts are null when the service was never connected or has been logged out.
     */
    public static Token getToken(Context ctx, String id) {
        return new Token(getAccessToken(ctx, id), getAccessTokenSecret(ctx, id));
    }

    /**
     * The request-token call runs on a new thread, again because it uses the network. On failure
     * it cancels the dialog, shows the error text as a toast and finishes without a result code.
     * loadUrl goes through runOnUiThread because the WebView must be used on the UI thread.
     */
    private void askOAuth() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (oauthCallbackUrl != null) {
                        oauthService = new ServiceBuilder().provider(getClassId())
                                .apiKey(oauthConsumerKey).apiSecret(oauthConsumerSecret)
                                .callback(oauthCallbackUrl).build();
                    } else {
                        oauthService = new ServiceBuilder().provider(getClassId())
                                .apiKey(oauthConsumerKey).apiSecret(oauthConsumerSecret).build();
                    }
                    requestToken = oauthService.getRequestToken();
                } catch (final Exception e) {
                    final String errorString = e.toString();
                    OAUthLoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mProgressDialog != null && mProgressDialog.isShowing())
                                mProgressDialog.cancel();
                            Toast.makeText(OAUthLoginActivity.this, errorString, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                    e.printStackTrace();
                    return;
                }
                OAUthLoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("T4JTwitterLogin", "LOADING AUTH URL");
                        oauthLoginWebView.loadUrl(oauthService.getAuthorizationUrl(requestToken));
                    }
                });
            }
        }).start();
    }

    /**
     * Adds each map entry as a form body parameter, signs the request with the given token and
     * sends it synchronously. Because it blocks on network I/O, it has to be called off the main
     * thread.
     */
    public static Response makePostRequest(OAuthService oauthService, String url,
                                          HashMap<String, String> params, Token token, String oauthId) {
        OAuthRequest request = new OAuthRequest(Verb.POST, url);
        for (String key : params.keySet()) {
            request.addBodyParameter(key, params.get(key));
        }
        oauthService.signRequest(token, request);
        return request.send();
    }

}
