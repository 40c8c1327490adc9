package apps.vsum.dev.targetpic;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on this machine, whose Android host is Robolectric: points the address setting
 * at the Raspberry Pi given as -Dpi (the stand-in in stubs/) and opens the launcher activity as a
 * phone's launcher would. README: mvn -B test -Dtest=Start -Dpi=http://127.0.0.1:8099
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("ipAddressRaspberry", System.getProperty("pi", "http://127.0.0.1:8099")).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Gestartet: " + home.getLocalClassName() + ", Raspberry Pi: "
                + PreferenceManager.getDefaultSharedPreferences(home).getString("ipAddressRaspberry", null));
    }
}
