/*
 * Covers downloads, file copies and photo capture through the main activity. Downloads run off the
 * main thread against a local MockWebServer, so waitForGame polls until the expected game call
 * appears. It sleeps, idles the main looper and gathers what GameCalls recorded on each pass.
 * Download reports reach the game as loadingStarted, loadingInProgress and finally
 * loadingCompleted with a success flag. For the photo, the test registers a camera activity,
 * writes the picture itself and delivers the camera result to the activity.
 */
package com.ralvenix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.ralvenix.app.WLMainActivity;
import com.ralvenix.common.running.RunningApp;
import com.ralvenix.common.running.running;

import org.cocos2dx.lib.GameCalls;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadsAndPhotosTest {

    private WLMainActivity activity;

    @Before
    public void setUp() {
        RunningApp.isRunningNow = false;
        activity = Robolectric.buildActivity(WLMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GameCalls.take();
    }

    /**
     * Polls at most 100 times with 50 ms between tries, about five seconds in all. Each take()
     * drains the recorded calls, so they are appended as they come. If the expected call never
     * arrives, the text gathered so far is returned and the caller's assertion fails instead of
     * the test hanging.
     */
    private String waitForGame(String expected) throws InterruptedException {
        StringBuilder calls = new StringBuilder();
        for (int i = 0; i < 100 && !calls.toString().contains(expected); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            calls.append(GameCalls.take());
        }
        return calls.toString();
    }

    @Test
    public void downloadWritesTheFileAndReportsProgress() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            byte[] body = new byte[5000];
            for (int i = 0; i < body.length; i++) {
                // The cast wraps, so the 5000 bytes repeat the values 0 to 255 and the file
                // contents can be checked exactly.
                body[i] = (byte) i;
            }
            // The 300 ms body delay keeps the first download in flight when the second one starts.
            server.enqueue(new MockResponse().setBody(new okio.Buffer().write(body)).setBodyDelay(300, java.util.concurrent.TimeUnit.MILLISECONDS));
            server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
            String url = server.url("/plan.zip").toString();
            File file = new File(activity.getFilesDir(), "plan.zip");

            HttpDownloadUtility.downloadFile(url, file.getPath());
            // A second request for the same URL and path while the first is running produces an
            // identical loadingStarted line, with the same request id, as the assertions below
            // require.
            HttpDownloadUtility.downloadFile(url, file.getPath());
            String calls = waitForGame("loadingCompleted");

            String[] lines = calls.split("\n");
            assertTrue(lines[0].startsWith("loadingStarted(" + url + ", "));
            assertEquals(lines[0], lines[1]);
            // The request id is the last token of "loadingStarted(url, id)", between the final
            // space and the closing parenthesis.
            String requestId = lines[0].substring(lines[0].lastIndexOf(' ') + 1, lines[0].length() - 1);
            // Progress is reported as the request id, then bytes done, then the total, ending at
            // 5000 of 5000.
            assertTrue(calls.contains("loadingInProgress(" + requestId + ", 5000, 5000)"));
            assertEquals("loadingCompleted(" + url + ", true)", lines[lines.length - 1]);
            assertTrue(java.util.Arrays.equals(body, Files.readAllBytes(file.toPath())));
        }
    }

    @Test
    public void downloadFromAnUnreachableUrlOrAnErrorAnswerFails() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        String url = server.url("/none").toString();
        // Shutting the server down leaves a local URL on which the connection fails.
        server.shutdown();

        HttpDownloadUtility.downloadFile(url, new File(activity.getFilesDir(), "none").getPath());
        assertTrue(waitForGame("loadingCompleted").contains("loadingCompleted(" + url + ", false)"));

        try (MockWebServer answering = new MockWebServer()) {
            answering.enqueue(new MockResponse().setResponseCode(404).setBody("not here"));
            answering.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
            String missing = answering.url("/missing.zip").toString();
            File file = new File(activity.getFilesDir(), "missing.zip");
            HttpDownloadUtility.downloadFile(missing, file.getPath());
            assertTrue(waitForGame("loadingCompleted").contains("loadingCompleted(" + missing + ", false)"));
            // A 404 answer reports failure and leaves no file at the target path.
            assertFalse(file.exists());
        }
    }

    @Test
    public void fileHelpersCopyOnlyOntoAnExistingFile() throws Exception {
        File from = new File(activity.getFilesDir(), "from.txt");
        File to = new File(activity.getFilesDir(), "to.txt");
        Files.write(from.toPath(), "kept".getBytes());

        com.ralvenix.cocos2dx.FileUtilsExtensions.copyFile(from.getPath(), to.getPath());
        // copyFile does nothing when the target does not exist yet, so no file appears.
        assertEquals(false, com.ralvenix.cocos2dx.FileUtilsExtensions.fileExistsAtPath(to.getPath()));

        Files.write(to.toPath(), "old text".getBytes());
        com.ralvenix.cocos2dx.FileUtilsExtensions.copyFile(from.getPath(), to.getPath());
        assertTrue(com.ralvenix.cocos2dx.FileUtilsExtensions.fileExistsAtPath(to.getPath()));
        // Once the target exists, its old text is replaced by the source's contents, not appended
        // to.
        assertEquals("kept", new String(Files.readAllBytes(to.toPath())));
    }

    @Test
    public void photoIsTakenScaledDownAndReported() throws Exception {
        // A camera activity answering ACTION_IMAGE_CAPTURE in the default category is registered
        // so that the capture intent resolves.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("camera", "camera.Capture"));
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(new ComponentName("camera", "camera.Capture"), capture);

        running.takePicture();
        shadowOf(Looper.getMainLooper()).idle();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is given a content URI as its output, not a file path.
        assertEquals("content://com.ralvenix.running_common/pictures/running_photo.jpg", output.toString());

        // The test writes a 4100 × 300 JPEG to the photo path itself.
        File photo = new File(PhotoUtils.getFileName());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4100, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The activity receives the camera result directly with null data, because the photo is
        // already at the output path.
        activity.onActivityResult(1116, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(GameCalls.take().contains("photoTaken()"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the image's size, so the 2050 checked below is half the
        // 4100 pixels written.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), options);
        assertEquals(2050, options.outWidth);

        // A cancelled camera reports no photo.
        activity.onActivityResult(1116, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(GameCalls.take().contains("photoTaken()"));
    }
}
