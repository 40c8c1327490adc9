/*
 * Drives the home screen through Robolectric: each test builds a MainActivity, clicks its logo,
 * settings button, switch or picture button, and checks the dialog, toast, permission request or
 * next started activity that follows. The tournament flag and the user name are static fields on
 * MainActivity, shared by every activity instance and every test, so resetStatics clears them
 * before each one. The settings test goes on through SettingsActivity into TakePictureActivity to
 * prove that an address saved on one screen is read by the other.
 */
package apps.vsum.dev.targetpic;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit runs this before every test; without it a mode or name set by one test would carry
     * into the next, because the static fields outlive any activity.
     */
    @Before
    public void resetStatics() {
        MainActivity.isTournamentMode = false;
        MainActivity.userName = null;
    }

    /**
     * setup() drives the activity through create, start and resume, so the views and the stored
     * address are ready when this returns.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void grantWritePermission() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so a later call sees only later
     * starts; null means nothing was started.
     */
    private static String nextStarted(MainActivity main) {
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void startShowsTitleBarControlsDefaultAddressAndKeptMode() {
        MainActivity.isTournamentMode = true;
        MainActivity main = start();
        Toolbar bar = main.findViewById(R.id.appBar);
        assertEquals("TargetPic", ((TextView) bar.getChildAt(0)).getText().toString());
        assertTrue(main.takePictureActivityButton.isShown() && main.logo.isShown() && main.settingsButton.isShown());
        assertTrue(main.tournamentSwitch.isChecked());
        // Start alone has filled the address preference, before any visit to the settings screen.
        assertEquals("http://raspberrypi.local", PreferenceManager.getDefaultSharedPreferences(main)
                .getString("ipAddressRaspberry", null));
    }

    @Test
    public void logoShowsInfoDialog() {
        start().logo.performClick();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Mehr Informationen unter", shadowOf(info).getTitle().toString());
        assertTrue(shadowOf(info).getMessage().toString().contains("App Version:   1.3.2"));
    }

    @Test
    public void settingsKeepAddressThatPictureScreenReads() {
        MainActivity main = start();
        main.settingsButton.performClick();
        // The intent the settings button started is handed to the settings activity, as the system
        // would hand it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        EditTextPreference address = (EditTextPreference) settings.findPreference("ipAddressRaspberry");
        // Clicking row 0 opens the EditTextPreference's dialog, which relies on the address being
        // the first preference in the list.
        settings.getListView().performItemClick(null, 0, 0);
        address.getEditText().setText("http://127.0.0.1:8099");
        ((AlertDialog) address.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog click posted to the main looper before the picture screen is
        // built and reads the preference.
        shadowOf(Looper.getMainLooper()).idle();
        // "Training" is the name the home screen sets itself in training mode, as
        // trainingWithPermissionStartsPictureScreen shows.
        MainActivity.userName = "Training";
        TakePictureActivity shot = Robolectric.buildActivity(TakePictureActivity.class).setup().get();
        assertEquals("http://127.0.0.1:8099", shot.ipAddressRaspberry);
    }

    @Test
    public void switchSetsModeThatNewHomeScreenKeeps() {
        MainActivity main = start();
        main.tournamentSwitch.performClick();
        assertTrue(MainActivity.isTournamentMode);
        // A second, newly built home screen reads the static flag, so the switch state carries
        // over to a new activity instance.
        assertTrue(start().tournamentSwitch.isChecked());
        main.tournamentSwitch.performClick();
        assertFalse(MainActivity.isTournamentMode);
    }

    @Test
    public void pictureButtonAsksWritePermissionAndGoesOnOnlyWhenGranted() {
        MainActivity main = start();
        main.takePictureActivityButton.performClick();
        // 112 is the request code MainActivity uses for the write permission; the results below
        // are fed back with that same code.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(112, request.requestCode);
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Draining this start lets nextStarted below see only what happens after the permission
        // result.
        shadowOf(main).getNextStartedActivity(); // the system's permission dialog

        // -1 is PackageManager.PERMISSION_DENIED and 0 is PERMISSION_GRANTED; a denial must give
        // the toast and start nothing.
        main.onRequestPermissionsResult(112, request.requestedPermissions, new int[]{-1});
        assertEquals("Keine Berechtigung zum Bild speichern", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(main));

        // The shadow's permission state is brought in line with the grant passed next, so both
        // agree.
        grantWritePermission();
        main.onRequestPermissionsResult(112, request.requestedPermissions, new int[]{0});
        assertEquals(TakePictureActivity.class.getName(), nextStarted(main));
    }

    @Test
    public void trainingWithPermissionStartsPictureScreen() {
        // With the permission already held, the click starts the picture screen directly, with no
        // request, and training mode sets the name.
        grantWritePermission();
        MainActivity main = start();
        main.takePictureActivityButton.performClick();
        assertEquals(TakePictureActivity.class.getName(), nextStarted(main));
        assertEquals("Training", MainActivity.userName);
    }

    @Test
    public void tournamentNeedsShootersName() {
        grantWritePermission();
        MainActivity.isTournamentMode = true;
        MainActivity main = start();
        main.takePictureActivityButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Applying with an empty name still closes the dialog, but only a toast follows and no
        // picture screen starts.
        dialog.findViewById(R.id.apply).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Benötige Name des Schützen", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(main));

        // Each click opens a new dialog, so the latest one is fetched again before typing the
        // name.
        main.takePictureActivityButton.performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText("Anna");
        dialog.findViewById(R.id.apply).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Anna", MainActivity.userName);
        assertEquals(TakePictureActivity.class.getName(), nextStarted(main));
    }
}
