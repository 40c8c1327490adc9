package apps.vsum.dev.targetpic;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen. The address edited here is kept under ipAddressRaspberry in the default
 * SharedPreferences, where TakePictureActivity reads it.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general);
    }
}
