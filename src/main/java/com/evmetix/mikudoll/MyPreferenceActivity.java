package com.evmetix.mikudoll;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings of the wallpaper, opened from the wallpaper picker.
 */
public class MyPreferenceActivity extends PreferenceActivity{

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}
}
