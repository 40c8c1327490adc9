/*
 * Start screen that launches target capture and also opens settings or an info dialog. A capture
 * goes from the button through a check for external storage write permission, which is requested
 * first if it is missing, to createSettingsDialog, which then opens TakePictureActivity. In
 * tournament mode the user must first enter the shooter's name in a dialog; otherwise the name is
 * set to "Training". The name and the mode are kept in static fields so TakePictureActivity can
 * read the name, and the switch state survives when that screen finishes and starts a fresh
 * MainActivity.
 */
package apps.vsum.dev.targetpic;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.github.angads25.toggle.model.ToggleableView;

public class MainActivity extends AppCompatActivity {
    Button takePictureActivityButton;
    ImageButton logo, settingsButton;
    boolean hasWritePermission;

    /**
     * Read by TakePictureActivity for its title and for the saved file's name; set on every path
     * that launches that screen.
     */
    static String userName;
    ToggleableView tournamentSwitch;
    /**
     * Static, so onCreate of each new MainActivity instance can restore the switch from it.
     */
    static boolean isTournamentMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        addCustomTitleBar();

        takePictureActivityButton = findViewById(R.id.takePicture);
        logo = findViewById(R.id.targetImage);
        settingsButton = findViewById(R.id.settingsButton);
        tournamentSwitch = findViewById(R.id.tournamentSwitch);

        takePictureActivityButton.setOnClickListener((View v) -> callTakePictureActivity());

        logo.setOnClickListener((View v) -> showInfoDialog());

        settingsButton.setOnClickListener((View v) -> showSettings());

        // Writes the defaults declared in pref_general into the shared preferences; with false
        // this happens only the first time, so values the user later changes are kept.
        PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);

        tournamentSwitch.setOn(isTournamentMode);

        // The listener writes straight to the static flag, which createSettingsDialog reads each
        // time a capture is started.
        tournamentSwitch.setOnToggledListener((labeledSwitch,isOn) -> isTournamentMode = isOn);
    }

    /**
     * Inflates the custom bar layout as a full-width child of the toolbar; zero content insets let
     * it reach both edges.
     */
    public void addCustomTitleBar() {
        Toolbar mToolbar = findViewById(R.id.appBar);
        View logo = getLayoutInflater().inflate(R.layout.actionbar, null);
        mToolbar.addView(logo, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mToolbar.setContentInsetsAbsolute(0, 0);
    }

    private void callTakePictureActivity() {
        // Check if we have write permission
        hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!hasWritePermission) {
            // The request is asynchronous: the answer arrives in onRequestPermissionsResult, which
            // continues the flow; the request code 112 is not read back there.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 112);
        } else {
            createSettingsDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Re-reads the current permission state instead of using requestCode or grantResults, so
        // the outcome depends only on whether the permission is now held.
        hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!hasWritePermission) {
            Toast.makeText(getApplicationContext(), "Keine Berechtigung zum Bild speichern", Toast.LENGTH_LONG).show();
        } else {
            createSettingsDialog();
        }
    }

    private void showInfoDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Mehr Informationen unter");
        alertDialog.setMessage("Webseite:        http://website.example\nKontakt:           info@mail.example\nApp Version:   1.3.2");
        alertDialog.show();
    }

    private void showSettings() {
        //Launch settings activity
        Intent settingsActivity = new Intent(this,SettingsActivity.class);
        startActivity(settingsActivity);
    }

    /**
     * In tournament mode nothing is launched until the dialog's apply button is pressed with a
     * non-empty name; in training mode the capture screen opens at once.
     */
    private void createSettingsDialog() {
        if(isTournamentMode) {
            View content = getLayoutInflater().inflate(R.layout.person_dialog, null);
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(content);
            final EditText name = dialog.findViewById(R.id.name);
            ImageButton apply = dialog.findViewById(R.id.apply);
            apply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userName = name.getText().toString();
                    // Only the exact empty string is rejected: "" dismisses the dialog and shows a
                    // toast, so the user must press the capture button again; a name of a single
                    // space is accepted.
                    if (!"".equals(userName)) {
                        dialog.dismiss();
                        Intent takePictureActivity = new Intent(getApplication(), TakePictureActivity.class);
                        startActivity(takePictureActivity);
                    } else {
                        dialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Benötige Name des Schützen", Toast.LENGTH_LONG).show();
                    }
                }
            });
            dialog.show();
        } else {
            userName = "Training";
            Intent takePictureActivity = new Intent(getApplication(), TakePictureActivity.class);
            startActivity(takePictureActivity);
        }
    }
}
