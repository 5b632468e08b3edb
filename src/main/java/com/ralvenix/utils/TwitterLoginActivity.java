/*
 * Configures the shared OAuth 1.0a login flow for Twitter with scribe's built-in TwitterApi
 * endpoints; the base activity reads the consumer key and secret from string resources and the
 * callback and verifier settings from these overrides.
 */
package com.ralvenix.utils;

import com.ralvenix.running_common.R;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.builder.api.TwitterApi;

/**
 * Twitter's OAuth 1.0a login; the tokens are kept under the "twitter" preferences.
 */
public class TwitterLoginActivity extends OAUthLoginActivity {

    @Override
    protected String getOauthId() {
        return "twitter";
    }

    @Override
    protected String getOauthScheme() {
        return "oauth-twitter";
    }

    @Override
    protected String getConsumerKey() {
        return getString(R.string.twitter_consumer_key);
    }

    @Override
    protected String getConsumerSecret() {
        return getString(R.string.twitter_consumer_secret);
    }

    @Override
    protected String getCallBackUrl() {
        // Its scheme must match getOauthScheme, since the browser hands the login back to the app
        // through a link with that scheme.
        return "oauth-twitter://callback";
    }

    @Override
    protected String getOauthVerifierParamString() {
        return "oauth_verifier";
    }

    @Override
    protected Class<? extends DefaultApi10a> getClassId() {
        return TwitterApi.class;
    }
}
