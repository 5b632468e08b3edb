/*
 * Configures the shared OAuth 1.0a login flow for MapMyRun. The base activity calls these
 * overrides for the consumer key and secret, taken from string resources, the API class that gives
 * the three endpoints, the callback URL, and the name of the verifier query parameter; getOauthId
 * names the preferences where the tokens end up.
 */
package com.ralvenix.utils;

import com.ralvenix.running_common.R;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;

/**
 * MapMyRun's OAuth 1.0a login (the MapMyFitness API); the tokens are kept under the "mmr"
 * preferences.
 */
public class MMRLoginActivity extends OAUthLoginActivity {

    /**
     * The MapMyFitness OAuth 1.0a endpoints.
     */
    public static class MapMyFitnessApi extends DefaultApi10a {
        /**
         * The request token is fetched first, the user then authorises it at getAuthorizationUrl,
         * and the verified token is exchanged at the access token endpoint.
         */
        @Override
        public String getRequestTokenEndpoint() {
            return "https://api.mapmyfitness.com/3.1/oauth/request_token";
        }

        @Override
        public String getAccessTokenEndpoint() {
            return "https://api.mapmyfitness.com/3.1/oauth/access_token";
        }

        @Override
        public String getAuthorizationUrl(Token requestToken) {
            // The request token is appended as the oauth_token query parameter, which the provider
            // needs to link the user's approval to this login.
            return "https://www.mapmyfitness.com/oauth/authorize/?oauth_token=" + requestToken.getToken();
        }
    }

    @Override
    protected String getOauthId() {
        return "mmr";
    }

    @Override
    protected String getOauthScheme() {
        return "oauth-mmr";
    }

    @Override
    protected String getConsumerKey() {
        return getString(R.string.mmr_consumer_key);
    }

    @Override
    protected String getConsumerSecret() {
        return getString(R.string.mmr_consumer_secret);
    }

    @Override
    protected String getCallBackUrl() {
        // Its scheme must match getOauthScheme, since the browser hands the login back to the app
        // through a link with that scheme.
        return "oauth-mmr://callback";
    }

    @Override
    protected String getOauthVerifierParamString() {
        return "oauth_verifier";
    }

    @Override
    protected Class<? extends DefaultApi10a> getClassId() {
        return MapMyFitnessApi.class;
    }
}
