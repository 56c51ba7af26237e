/*
 * A preference screen that keeps the word_nbpreference settings in the shared-preferences file
 * named word_nbPreferences rather than in the default file.
 */
package com.dorratia;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class word_nbPreferences extends PreferenceActivity {

@Override
protected void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);
getPreferenceManager().setSharedPreferencesName("word_nbPreferences");
addPreferencesFromResource(R.xml.word_nbpreference);
}

}
