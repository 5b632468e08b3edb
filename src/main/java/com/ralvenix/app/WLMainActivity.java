/*
 * Entry activity that applies ActivityTheme before the inherited onCreate runs, so the views it
 * builds use that theme.
 */
package com.ralvenix.app;

import android.os.Bundle;

import com.ralvenix.common.running.running;
import com.ralvenix.weightlossgoogleplay.R;

public class WLMainActivity extends running {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.ActivityTheme);
		super.onCreate(savedInstanceState);
	}
}
