/*
 * Sends a USER_SOURCE tracking event that records where a user came from, using either an
 * attribution data map or a deep link string. Both public methods pass TrackingSystems.trackEvent
 * the event name, then alternating parameter names and values, with every key and fixed value
 * taken from the nested UserSource constants.
 */
package com.ralvenix.common.running

import com.ralvenix.utils.TrackingSystems

class UserSourceLogger {

    /**
     * Logs only when the map's first-launch entry is a Boolean true. A missing entry, false, or
     * any non-Boolean value fails the safe cast, and then nothing is sent.
     */
    fun logAppsflyerSource(data: MutableMap<String, Any>) {
        val isFirstLaunch = data[UserSource.PARAM_FIRST_LAUNCH] as? Boolean
        if (isFirstLaunch == true) {
            TrackingSystems.trackEvent(
                UserSource.NAME,
                UserSource.PARAM_SOURCE,
                UserSource.VALUE_APPSFLYER,
                UserSource.PARAM_FIRST_LAUNCH,
                isFirstLaunch.toString(),
                UserSource.PARAM_MEDIA_SOURCE,
                data.getAsString(UserSource.PARAM_MEDIA_SOURCE),
                UserSource.PARAM_AF_CHANNEL,
                data.getAsString(UserSource.PARAM_AF_CHANNEL),
                UserSource.PARAM_ADGROUP,
                data.getAsString(UserSource.PARAM_ADGROUP),
                UserSource.PARAM_CAMPAIGN,
                data.getAsString(UserSource.PARAM_CAMPAIGN),
                UserSource.PARAM_AF_STATUS,
                data.getAsString(UserSource.PARAM_AF_STATUS),
                UserSource.PARAM_ADSET,
                data.getAsString(UserSource.PARAM_ADSET),
                UserSource.PARAM_CLICK_TIME,
                data.getAsString(UserSource.PARAM_CLICK_TIME)
            )
        }
    }

    fun logFacebookSource(attribution: String) {
        TrackingSystems.trackEvent(
            UserSource.NAME,
            UserSource.PARAM_SOURCE,
            UserSource.VALUE_FACEBOOK,
            UserSource.PARAM_DEEPLINK,
            attribution
        )
    }

    /**
     * A missing key is sent as the text "null", because toString on a null value returns that
     * string instead of throwing.
     */
    private fun MutableMap<String, Any>.getAsString(key: String): String {
        return this[key].toString()
    }

    object UserSource {

        const val NAME = "USER_SOURCE"
        const val PARAM_SOURCE = "source"
        const val PARAM_FIRST_LAUNCH = "is_first_launch"
        const val PARAM_DEEPLINK = "deeplink"
        const val PARAM_MEDIA_SOURCE = "media_source"
        const val PARAM_AF_CHANNEL = "af_channel"
        const val PARAM_ADGROUP = "adgroup"
        const val PARAM_CAMPAIGN = "campaign"
        const val PARAM_AF_STATUS = "af_status"
        const val PARAM_ADSET = "adset"
        const val PARAM_CLICK_TIME = "click_time"
        const val VALUE_APPSFLYER = "appsflyer"
        const val VALUE_FACEBOOK = "facebook"
    }

}
