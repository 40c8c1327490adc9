/*
 * Fetches a picture of the target over HTTP from a remote device at the stored address, shows it,
 * and saves a snapshot of the shown view as a JPEG in the public Pictures/TargetPic folder.
 * onCreate asks the device to open its flap; only when that succeeds is flapIsOpen set and the
 * image loaded into cameraView. The save button runs createBitmap, then saveImage, then
 * showPicture; a fade animation follows, and 4000 ms later a message on imageCapturedHandler
 * triggers returnToMain. returnToMain closes the flap and replaces this screen with a new
 * MainActivity. The progress, error, save and update views are shown or hidden to match each
 * request's state.
 */
package apps.vsum.dev.targetpic;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.BitmapRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

@SuppressWarnings("ConstantConditions")
public class TakePictureActivity extends AppCompatActivity {

    ImageView picturePreview;
    Bitmap picture;
    ImageButton saveButton;
    ImageView cameraView;
    ProgressBar progressBar;
    ImageView errorImage;
    TextView errorText;
    ImageButton updateImage;
    TextView usernameTitle;
    ImageButton back;
    /**
     * Prefix of every request URL; paths such as /api/getPicture and /api/klappe/open are appended
     * to it directly.
     */
    String ipAddressRaspberry;
    /** Set once the Pi has opened the flap. Until then an update tries to open it again. */
    boolean flapIsOpen;
    /** One shutter sound per screen, released in onDestroy. */
    final MediaActionSound sound = new MediaActionSound();

    /**
     * Created in each onCreate. Any message it receives returns to the main screen; the delayed
     * preview runnable is posted on it as well.
     */
    static Handler imageCapturedHandler;
    /**
     * Blocks a second save while the preview is on screen. It is set in createBitmap and cleared
     * 4000 ms later, or at once when saving fails.
     */
    static boolean pictureIsShowing;

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_picture);
        // Fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        addCustomTitleBar();

        progressBar = findViewById(R.id.progressBar);
        errorImage = findViewById(R.id.errorImage);
        errorText = findViewById(R.id.errorText);
        usernameTitle = findViewById(R.id.userNameTitle);
        // MainActivity sets the static name before it starts this screen.
        usernameTitle.setText("Trefferaufnahme: " + MainActivity.userName);

        back = findViewById(R.id.back);
        back.setOnClickListener((View v) -> returnToMain());

        updateImage = findViewById(R.id.updateImage);
        updateImage.setOnClickListener((View v) -> updateImage());

        //Get raspberry wifi ip
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(this);
        ipAddressRaspberry = pm.getString("ipAddressRaspberry",null);

        picturePreview = findViewById(R.id.picturePreview);

        saveButton = findViewById(R.id.saveImage);
        saveButton.setOnClickListener((View v) -> createBitmap());

        cameraView = findViewById(R.id.cameraView);

        // Starting state while the flap opens: only the progress bar is visible.
        updateImage.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        errorImage.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.GONE);

        // Open flap
        setCameraFlap(1);

        //Set to enable loading bitmap into ImageView
        cameraView.setDrawingCacheEnabled(true);
        cameraView.buildDrawingCache(true);

        //Handler for messages from threads (after picture is captured, new activity is launched)
        pictureIsShowing = false;
        imageCapturedHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                //Handle message (image successfully captured)
                returnToMain();
            }
        };
    }

    public void addCustomTitleBar() {
        Toolbar mToolbar = findViewById(R.id.appBarTakePicture);
        View logo = getLayoutInflater().inflate(R.layout.actionbar_take_picture, null);
        mToolbar.addView(logo, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mToolbar.setContentInsetsAbsolute(0, 0);
    }

    /**
     * If the open request never succeeded, flapIsOpen is still false, so a press retries opening,
     * and that loads the image on success.
     */
    private void updateImage() {
        Toast.makeText(getApplicationContext(), "Aktualisiere Bild", Toast.LENGTH_SHORT).show();
        if (flapIsOpen) {
            getNewImageFromServer();
        } else {
            setCameraFlap(1);
        }
    }

    private void getNewImageFromServer() {
        // Get new Image, so hide update, error and save buttons, show progress bar
        updateImage.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        errorImage.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.GONE);

        //Clear ImageView until new image is loaded
        cameraView.setImageBitmap(null);

        String picQuery = ipAddressRaspberry + "/api/getPicture";

        // A new client with 15 s connect, read and write timeouts is built for each download and
        // given to this request only.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();

        AndroidNetworking.get(picQuery)
                .setTag("imageRequestTag")
                .setPriority(Priority.HIGH)
                .setBitmapConfig(Bitmap.Config.ARGB_8888)
                .setOkHttpClient(client)
                .build().getAsBitmap(new BitmapRequestListener() {
            @Override
            public void onResponse(Bitmap bitmap) {
                // The save button appears only after a bitmap has arrived, so createBitmap is
                // reached only with a loaded image.
                cameraView.setImageBitmap(bitmap);

                // show save, update image buttons
                progressBar.setVisibility(View.GONE);
                errorImage.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
                saveButton.setVisibility(View.VISIBLE);
                updateImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(ANError anError) {
                // The save button stays hidden because it was hidden when the request began; the
                // update button is shown so the user can retry.
                progressBar.setVisibility(View.GONE);
                errorImage.setVisibility(View.VISIBLE);
                errorText.setVisibility(View.VISIBLE);
                updateImage.setVisibility(View.VISIBLE);
                Toast.makeText(getApplicationContext(), "Konnte Bild nicht laden\n\n" + anError.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Each call while no preview is showing plays the shutter sound, snapshots the view and saves
     * it. The flag stays set on success until the runnable in fadeInAndOutPicturePreview clears
     * it.
     */
    private void createBitmap() {
        //Prevent user from taking multiple pictures during display
        if(!pictureIsShowing) {
            sound.play(MediaActionSound.SHUTTER_CLICK);
            pictureIsShowing = true;
            cameraView.buildDrawingCache(true);
            picture = Bitmap.createBitmap(cameraView.getDrawingCache());
            if (saveImage(getApplicationContext(), picture)) {
                showPicture();
            } else {
                // Nothing was saved, so the user stays on this screen and may save again.
                pictureIsShowing = false;
                Toast.makeText(getApplicationContext(), "Konnte Bild nicht speichern", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showPicture() {
        Toast.makeText(getApplicationContext(), "Bild gespeichert", Toast.LENGTH_LONG).show();
        picturePreview.setImageBitmap(picture);
        picturePreview.setVisibility(View.VISIBLE);
        fadeInAndOutPicturePreview(picturePreview);
    }

    /**
     * Timing: fade in from 0 to 400 ms, fade out from 3000 to 3400 ms, and the return message is
     * sent at 4000 ms, so the preview is fully transparent about 600 ms before the screen closes.
     */
    private static void fadeInAndOutPicturePreview(@NonNull ImageView iv) {
        iv.setAlpha(0.0f);

        ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(iv, "alpha", 0f, 1f);
        fadeInAnimator.setStartDelay(0);
        fadeInAnimator.setDuration(400);
        fadeInAnimator.start();

        ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(iv, "alpha", 1f, 0f);
        fadeOutAnimator.setStartDelay(3000);
        fadeOutAnimator.setDuration(400);
        fadeOutAnimator.start();

        //Wait until animation is finished
        // Posted on this screen's handler, so returnToMain can cancel it.
        imageCapturedHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //Send message, image taken
                Message message = imageCapturedHandler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString("pictureTaken", "finished");
                message.setData(bundle);
                imageCapturedHandler.sendMessage(message);
                // Cleared right after the message is queued, not after it has been handled.
                pictureIsShowing = false;
            }
        }, 4000);
    }

    // state 1 opens the flap, 0 closes it
    private void setCameraFlap(final int state) {
        String query;
        String QueryToast;
        if(state == 1) {
            QueryToast = "Öffne";
        } else {
            QueryToast = "Schließe";
        }

        if(state == 0) {
            query = "close";
        } else {
            query = "open";
        }

        Toast.makeText(getApplicationContext(), QueryToast+ " Klappe", Toast.LENGTH_SHORT).show();
        String netQuery = ipAddressRaspberry+ "/api/klappe/" + query;

        AndroidNetworking.get(netQuery)
                .setPriority(Priority.HIGH)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        // The response body is not read. A close response is ignored; an open
                        // response marks the flap open and loads the first image.
                        if(state == 1) {
                            flapIsOpen = true;
                            getNewImageFromServer();
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        // Shows the error views and the update button, so a failed open can be
                        // retried through updateImage.
                        progressBar.setVisibility(View.GONE);
                        errorImage.setVisibility(View.VISIBLE);
                        errorText.setVisibility(View.VISIBLE);
                        updateImage.setVisibility(View.VISIBLE);
                        String OpenorCloseToast = "schließen";
                        if (state == 1) {
                            OpenorCloseToast = "öffnen";
                        }
                        Toast.makeText(getApplicationContext(), "Konnte Klappe nicht " + OpenorCloseToast + "\n\n" + anError.toString(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Back and the toolbar home button both go through returnToMain, so the flap close request is
     * always sent when leaving.
     */
    @Override
    public void onBackPressed() {
        returnToMain();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            //Return to main activity
            returnToMain();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the sound's native resources once this screen ends.
        sound.release();
    }

    /**
     * Order: cancel any pending preview message, send the close request, clear the image, then
     * finish and start a new MainActivity instead of returning to an existing one.
     */
    private void returnToMain() {
        // A preview still running must not close the next capture screen.
        imageCapturedHandler.removeCallbacksAndMessages(null);

        //Close flap
        setCameraFlap(0);

        //Reset bitmap
        cameraView.setImageBitmap(null);

        // Return to main activity
        finish();
        Intent mainActivity = new Intent(TakePictureActivity.this,MainActivity.class);
        startActivity(mainActivity);
    }

    /**
     * Builds the file name from the shooter's name, with '/' replaced by '_' so it cannot act as a
     * path separator, plus a timestamp. Example: "A/B" gives "A_B_dd.MM.yyyy_HH:mm:ss.jpg" with
     * the current date and time filled in. Returns false if writing throws or compress reports
     * failure.
     */
    boolean saveImage(Context context, Bitmap bitmap) {
        final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy_HH:mm:ss");
        final Date today = new Date();
        final String imageName = MainActivity.userName.replace('/','_');
        final String imageFileName = imageName + "_" + sdf.format(today) + ".jpg";

        // Get file target directory and create folder if it does not exist
        File outFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/TargetPic");
        // mkdirs also creates missing parent folders. Its result is not checked, so a failed
        // creation shows up as an exception when the file is written, and saveImage returns false.
        if(!outFolder.exists())
        {
            outFolder.mkdirs();
        }
        File file = new File(outFolder, imageFileName);
        final String fileName = file.getAbsolutePath();
        try {
            final OutputStream fOut = new FileOutputStream(file);
            // JPEG at quality 100; compress returns false if the bitmap could not be written to
            // the stream.
            final boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            // The stream is closed before the result is checked, so it is also closed when
            // compress returns false.
            fOut.close();
            if (!written) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Only a file that was written is handed to the media scanner.
        galleryAddPic(context,fileName);
        return true;
    }

    static void galleryAddPic(Context context, String fileName) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(fileName);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }
}
