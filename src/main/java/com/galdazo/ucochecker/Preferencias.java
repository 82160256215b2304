package com.galdazo.ucochecker;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen. Every preference is kept in the "UCOCHECKER" file that the rest of the app
 * reads: user_key, user_secret, user_firma, vibracion, sonido, luz and check_with_red.
 */
public class Preferencias extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("UCOCHECKER");
		addPreferencesFromResource(R.xml.preferencias);
	}
}
