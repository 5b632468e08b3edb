/*
 * Gson-filled paywall nav bar settings: a hidden flag and an optional skip button.
 */
package com.ralvenix.data;

class PaywallNavBarConfig {

    public boolean hidden;

    public PaywallSkipButtonConfig skipButton;

}
