/*
 * Tests the picture screen against a MockWebServer that answers in the Raspberry Pi's place: each
 * test queues the HTTP answers, builds the activity, and the screen on start asks /api/klappe/open
 * and then /api/getPicture. Answers reach the views through the main looper, so await sleeps and
 * idles that looper until the expected view state appears. Shared helpers check the error layout
 * and the way home, where the screen asks /api/klappe/close, finishes and starts MainActivity. The
 * address preference and the statics on MainActivity are set before each test, and the server is
 * shut down after it.
 */
package apps.vsum.dev.targetpic;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class TakePictureActivityTest {
    private final MockWebServer pi = new MockWebServer();

    @Before
    public void pointAddressAtPi() throws Exception {
        // Port 0 lets the system pick a free port, which the next line writes into the address the
        // screen reads at start.
        pi.start(InetAddress.getByName("127.0.0.1"), 0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ipAddressRaspberry", "http://127.0.0.1:" + pi.getPort()).commit();
        // The slash checks that the name is turned into an underscore in the saved file name (A_B_
        // below).
        MainActivity.userName = "A/B";
        // Tournament mode is set so that the home screen reached at the end must show the switch
        // on.
        MainActivity.isTournamentMode = true;
    }

    @After
    public void stopPi() throws Exception {
        pi.shutdown();
    }

    private MockResponse answer(String text) {
        return new MockResponse().setBody(text);
    }

    private MockResponse picture() throws Exception {
        // The app's own logo PNG serves as the camera picture, read relative to the folder the
        // tests run in.
        return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(Paths.get("src/main/res/drawable/logo.png"))));
    }

    /** Runs the main looper, as the phone would, until the Pi's answers have arrived. */
    private static void await(BooleanSupplier done) throws Exception {
        // At most 500 rounds of 10 ms, about five seconds, before the final assert fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked again so a timeout fails here rather than later on a view that never changed.
        assertTrue(done.getAsBoolean());
    }

    private TakePictureActivity start(MockResponse... answers) {
        for (MockResponse answer : answers) {
            // MockWebServer answers requests in the order they were queued, so answers must be
            // passed in the order the screen asks.
            pi.enqueue(answer);
        }
        return Robolectric.buildActivity(TakePictureActivity.class).setup().get();
    }

    private TakePictureActivity showPicture() throws Exception {
        TakePictureActivity shot = start(answer("Klappe offen"), picture());
        // The save button appears only once the picture is shown, so it marks the end of both
        // requests.
        await(() -> shot.saveButton.getVisibility() == VISIBLE);
        // takeRequest gives requests in arrival order, so these two also prove the flap is opened
        // before the picture is asked for.
        assertEquals("/api/klappe/open", pi.takeRequest().getPath());
        assertEquals("/api/getPicture", pi.takeRequest().getPath());
        return shot;
    }

    private static Object shown(TakePictureActivity shot) {
        // Expects a BitmapDrawable; the bitmap inside is null once the view has been cleared, as
        // during a reload or when leaving.
        return ((BitmapDrawable) shot.cameraView.getDrawable()).getBitmap();
    }

    private void assertErrorShown(TakePictureActivity shot, String toast) throws Exception {
        await(() -> shot.errorImage.getVisibility() == VISIBLE);
        assertEquals(VISIBLE, shot.errorText.getVisibility());
        assertEquals(VISIBLE, shot.updateImage.getVisibility());
        assertEquals(GONE, shot.saveButton.getVisibility());
        assertEquals(GONE, shot.progressBar.getVisibility());
        // Only the start of the toast is compared, so any text the screen appends after it does
        // not matter.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(toast));
    }

    private void assertReturnedHome(TakePictureActivity shot) throws Exception {
        // MockWebServer's queue dispatcher waits until an answer is queued, so queuing it after
        // leaving began still answers the close request.
        pi.enqueue(answer("Klappe geschlossen"));
        // The timeout bounds the wait to five seconds; takeRequest without one would block forever
        // if the close request never came.
        assertEquals("/api/klappe/close", pi.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertTrue(shot.isFinishing());
        Intent home = shadowOf(shot).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The home screen built from that intent shows the switch on because tournament mode was
        // set before the test.
        assertTrue(Robolectric.buildActivity(MainActivity.class, home).setup().get().tournamentSwitch.isChecked());
    }

    @Test
    public void opensFlapThenShowsPicture() throws Exception {
        TakePictureActivity shot = showPicture();
        assertEquals("Trefferaufnahme: A/B", shot.usernameTitle.getText().toString());
        assertNotNull(shown(shot));
        assertEquals(VISIBLE, shot.updateImage.getVisibility());
        assertEquals(GONE, shot.progressBar.getVisibility());
        assertEquals(GONE, shot.errorImage.getVisibility());
    }

    @Test
    public void flapErrorShowsErrorAndUpdate() throws Exception {
        // A 500 for the flap ends the run: only one request reaches the server, so the picture is
        // never asked for.
        assertErrorShown(start(new MockResponse().setResponseCode(500)), "Konnte Klappe nicht öffnen");
        assertEquals(1, pi.getRequestCount());
    }

    @Test
    public void pictureErrorShowsErrorWithoutSave() throws Exception {
        // A 404 for the picture gives the same error layout, with the picture toast instead.
        assertErrorShown(start(answer("Klappe offen"), new MockResponse().setResponseCode(404)), "Konnte Bild nicht laden");
    }

    @Test
    public void updateLoadsPictureAgain() throws Exception {
        TakePictureActivity shot = showPicture();
        // Queued before the click because the reload request goes out as soon as the button is
        // pressed.
        pi.enqueue(picture());
        shot.updateImage.performClick();
        assertEquals("Aktualisiere Bild", ShadowToast.getTextOfLatestToast());
        assertEquals(GONE, shot.saveButton.getVisibility());
        // The old picture is cleared and saving hidden while the reload is under way.
        assertNull(shown(shot));
        await(() -> shot.saveButton.getVisibility() == VISIBLE);
        assertEquals("/api/getPicture", pi.takeRequest().getPath());
        assertNotNull(shown(shot));
    }

    @Test
    public void saveWritesJpegOnceAndReturnsHomeAfterPreview() throws Exception {
        TakePictureActivity shot = showPicture();
        shot.saveButton.performClick();
        // The second click must not write a second file; the count of one below proves it.
        shot.saveButton.performClick();

        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TargetPic").listFiles();
        assertEquals(1, saved.length);
        // The name is the user name with '/' as '_', then two two-digit fields and a four-digit
        // year joined by dots, a time with colons, and .jpg.
        assertTrue(saved[0].getName().matches("A_B_\\d\\d\\.\\d\\d\\.\\d{4}_\\d\\d:\\d\\d:\\d\\d\\.jpg"));
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        // FF D8 is the JPEG start-of-image marker, so the PNG picture was re-encoded rather than
        // copied.
        assertTrue(jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", broadcasts.get(0).getAction());
        assertEquals(Uri.fromFile(saved[0]), broadcasts.get(0).getData());
        assertEquals("Bild gespeichert", ShadowToast.getTextOfLatestToast());
        assertEquals(VISIBLE, shot.picturePreview.getVisibility());

        // After 3999 ms only the two start requests exist; one more millisecond reaches 4000 ms
        // and the way home begins, pinning the delay at four seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3999));
        assertEquals(2, pi.getRequestCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertReturnedHome(shot);
    }

    @Test
    public void saveFailureIsReportedAndSaveCanBeRetried() throws Exception {
        TakePictureActivity shot = showPicture();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TargetPic");
        // A plain file named TargetPic takes the folder's place, so the folder cannot be made and
        // writing fails.
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        shot.saveButton.performClick();
        assertEquals("Konnte Bild nicht speichern", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        // Even after the full four seconds the screen stays, so a failed save schedules no return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertFalse(shot.isFinishing());

        assertTrue(folder.delete());
        shot.saveButton.performClick();
        // With the blocking file gone, the same button now writes the picture, so a failed save
        // leaves saving possible.
        assertEquals(1, folder.listFiles().length);
    }

    @Test
    public void backButtonBackKeyAndHomeItemCloseFlapAndReturnHome() throws Exception {
        // Three rounds, each on a new activity with fresh start requests, cover the on-screen back
        // button, the back key and the toolbar's up item.
        for (int way = 0; way < 3; way++) {
            TakePictureActivity shot = showPicture();
            if (way == 0) {
                shot.back.performClick();
            } else if (way == 1) {
                shot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                shot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else {
                // The up item must be reported as handled, hence true.
                assertTrue(shot.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
            }
            // Leaving clears the picture at once, before the close request is answered.
            assertNull(shown(shot));
            assertReturnedHome(shot);
        }
    }
}
