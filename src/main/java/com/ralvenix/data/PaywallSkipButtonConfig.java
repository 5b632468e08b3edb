/*
 * Skip button icon and title; PaywallConfig passes null for both when the button is absent.
 */
package com.ralvenix.data;

class PaywallSkipButtonConfig {

    public String icon;

    public String title;

}
