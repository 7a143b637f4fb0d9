/*
 * Tests the TV remote screens and the file screen they open, against the ConnectedBox fake box,
 * which records each line sent to its control port. They cover screen capture, touch and pen
 * input, sensor and key events, two-finger mirror touches, save prompts on albums, photos and
 * videos, casting a tapped image, and prompts after a screen is destroyed. Media rows come from
 * FakeMediaProvider. Asynchronous work is awaited by bounded loops that sleep and idle the main
 * looper. Static state that a test changes, such as pen mode, deviceModel and tvMirrorHd, is put
 * back in a finally block.
 */
package com.zalletia.belnenex.tvremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.belnenex.client.pdp.R;
import com.zalletia.belnenex.CopyFileActivity;
import com.zalletia.belnenex.FakeMediaProvider;
import com.zalletia.belnenex.MainActivity;
import com.zalletia.belnenex.ProFileActivity;
import com.zalletia.belnenex.StoragePaths;
import com.zalletia.belnenex.UrlCodec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import common.FileManager;
import tvbox.ConnectedBox;

@RunWith(RobolectricTestRunner.class)
public class RemoteMainActivityTest {
    @Rule
    public final ConnectedBox connected = new ConnectedBox();

    @Test
    public void captureSavesTheBoxScreen() throws Exception {
        RemoteMainActivity remote = Robolectric.buildActivity(RemoteMainActivity.class).setup().get();
        try {
            // Capture runs off the main thread and ends in a toast, so the loop below waits up to
            // 5 s for one.
            remote.findViewById(R.id.btn_capture).performClick();
            for (int i = 0; i < 250 && ShadowToast.getTextOfLatestToast() == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            BufferedImage image = ImageIO.read(new File(ShadowToast.getTextOfLatestToast())); // the toast shows the path
            // The saved image must match the box's screen size in both dimensions.
            assertEquals(connected.box.screenWidth, image.getWidth());
            assertEquals(connected.box.screenHeight, image.getHeight());
        } finally {
            // Finishing in finally keeps a failed test from leaving the screen open for the next
            // one.
            remote.finish();
        }
    }

    @Test
    public void penStrokeReachesTheBoxAsPaintMessages() throws Exception {
        RemoteMainActivity remote = Robolectric.buildActivity(RemoteMainActivity.class).setup().get();
        String port = connected.box.controlPort + " ";
        try {
            long now = SystemClock.uptimeMillis();
            // A touch at (10, 20) on the pad makes the box record a TOUCHEVENT line carrying that
            // point mapped to the TV's screen.
            remote.findViewById(R.id.touch_pad).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
            String touch = connected.box.await(port + "TOUCHEVENT 0 ", 3000);
            remote.findViewById(R.id.btn_touch).performClick(); // from touch to the pen
            View paint = remote.findViewById(R.id.my_paint_view);
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
                // ACTION_DOWN is 0, ACTION_UP 1 and ACTION_MOVE 2, so the stroke goes down at x
                // 10, moves to 90 and lifts at 50, all at y 20.
                paint.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10 + 40 * action, 20, 0));
            }
            // the stroke starts at the same point of the TV's screen as the touch there
            String[] xy = touch.substring(touch.indexOf("={") + 2, touch.indexOf('}')).split(",");
            // The number after PAINT_MSG follows the action: 0 for down, 2 for move and 1 for up.
            assertEquals(port + "PAINT_MSG 0 " + xy[0] + " " + xy[1], connected.box.await(port + "PAINT_MSG 0 ", 3000));
            assertNotNull(connected.box.await(port + "PAINT_MSG 2 ", 3000));
            assertNotNull(connected.box.await(port + "PAINT_MSG 1 ", 3000));
        } finally {
            remote.disablePen(); // the pen mode is static: a later screen would start with it on
            remote.finish();
        }
    }

    @Test
    public void longPressOnAnAlbumOffersItsFolderToSave() throws Exception {
        File holiday = new File(connected.app.getFilesDir(), "Holiday");
        // One folder with two images is registered in the fake MediaStore below, so the file
        // screen shows one album, Holiday.
        holiday.mkdirs();
        FakeMediaProvider.ROWS.clear();
        Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
        for (String name : new String[] {"a.jpg", "b.jpg"}) {
            new File(holiday, name).createNewFile();
            FakeMediaProvider.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", new File(holiday, name).getPath());
        }
        // The permission is granted before the screen opens, so the album list can load.
        shadowOf(connected.app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        RemoteMainActivity remote = Robolectric.buildActivity(RemoteMainActivity.class).setup().get();
        remote.findViewById(R.id.timage).performClick();
        // The photo button starts the file screen; building it from the started intent opens it
        // with the same extras.
        ProFileActivity files = Robolectric.buildActivity(ProFileActivity.class, shadowOf(remote).getNextStartedActivity()).setup().get();
        try {
            GridView albums = files.findViewById(R.id.gv_file_grid);
            // Albums load asynchronously; waits up to 5 s for the first to show.
            for (int i = 0; i < 250 && albums.getAdapter().getCount() == 0; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Calls the long-press listener directly for the album at position 0.
            albums.getOnItemLongClickListener().onItemLongClick(albums, null, 0, 0);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // The prompt names the album's folder after the save_file text.
            assertEquals(files.getString(R.string.save_file) + " Holiday?", shadowOf(dialog).getMessage().toString());
            // Confirming must start CopyFileActivity with the folder's path in "saveFile".
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent copy = shadowOf(files).getNextStartedActivity();
            assertEquals(CopyFileActivity.class.getName(), copy.getComponent().getClassName());
            assertEquals(holiday.getPath(), copy.getStringExtra("saveFile"));
        } finally {
            files.finish();
        }
    }

    @Test
    public void anImageTappedInTheFolderListIsCastAlone() throws Exception {
        // FileManager is a singleton shared across tests; it is released before the screen opens.
        FileManager.getInstance(connected.app).release();
        // The storage root is the app's external files path cut before "/Android".
        File root = new File(connected.app.getExternalFilesDir(null).getPath().split("/Android")[0]);
        new File(root, "shot.jpg").createNewFile();
        ProFileActivity files = openFiles("timage");
        ListView list = files.findViewById(R.id.lv_file_list);
        // The directory tab lists the root's entries, with shot.jpg among them.
        files.findViewById(R.id.tv_file_directory).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Taps the row whose file is shot.jpg, wherever the list sorts it.
            if (((File) list.getAdapter().getItem(i)).getName().equals("shot.jpg")) {
                shadowOf(list).performItemClick(i);
            }
        }
        String port = connected.box.controlPort + " ";
        // The cast request is sent off the main thread; waits up to 5 s for it.
        for (int i = 0; i < 250 && connected.box.await(port + "OpenImages", 0) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The line holds the encoded root path, the encoded external storage path and
        // "[shot.jpg]", a list of one file, so only the tapped image is cast.
        assertEquals(port + "OpenImages 0 1 " + UrlCodec.encodePath(root.getPath()) + " "
                + UrlCodec.encodePath(StoragePaths.externalStoragePath) + " 0 " + UrlCodec.encodePath("[shot.jpg]"),
                connected.box.await(port + "OpenImages", 0));
    }

    @Test
    public void otherTabsHideTheVideosAndBackLeavesAnEmptyFolderList() throws Exception {
        FileManager.getInstance(connected.app).release();
        // The "tvideo" path opens the screen on its video tab, with the video grid shown.
        ProFileActivity files = openFiles("tvideo");
        try {
            View videos = files.findViewById(R.id.gv_video);
            assertEquals(View.VISIBLE, videos.getVisibility());
            files.findViewById(R.id.tv_file_music).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The music tab hides the video grid.
            assertEquals(View.GONE, videos.getVisibility());
            // a storage with nothing on it lists no entries, not even the up-marker
            File root = new File(connected.app.getExternalFilesDir(null).getPath().split("/Android")[0]);
            // Sorting paths in reverse deletes children before their folders, so the whole Android
            // tree under the root goes and the root is left empty.
            Files.walk(new File(root, "Android").toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            // Going through the video tab to the directory tab must leave the video grid hidden.
            files.findViewById(R.id.tv_file_video).performClick();
            files.findViewById(R.id.tv_file_directory).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, videos.getVisibility());
            assertEquals(0, ((ListView) files.findViewById(R.id.lv_file_list)).getAdapter().getCount());
            // Back on the empty root list must close the screen.
            files.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(files.isFinishing());
        } finally {
            files.finish();
        }
    }

    @Test
    public void theFilesScreenOpensWithCachedAppsBeforeAConnection() throws Exception {
        // made records whether the test created the cache folder, so finally removes only what the
        // test added.
        File cache = new File("/sdcard/.esharecache/");
        boolean made = !cache.exists() && cache.mkdirs();
        File ip = new File(cache, "AppsInfoIp");
        try {
            Files.write(ip.toPath(), "127.0.0.1".getBytes());
            // With no connection, the screen must still open on its grid, using the cached address
            // file.
            connected.app.setConnection(null, null, 0, false);
            ProFileActivity files = openFiles("timage");
            assertEquals(View.VISIBLE, files.findViewById(R.id.gv_file_grid).getVisibility());
            files.finish();
        } finally {
            ip.delete();
            if (made) {
                cache.delete();
                // Removes the parent as well; File.delete does nothing on a folder that is not
                // empty.
                cache.getParentFile().delete();
            }
        }
    }

    @Test
    public void longPressOnAPhotoOrAVideoOffersThatFile() throws Exception {
        File holiday = new File(connected.app.getFilesDir(), "Holiday");
        holiday.mkdirs();
        File photo = new File(holiday, "a.jpg");
        File video = new File(holiday, "v.mp4");
        photo.createNewFile();
        video.createNewFile();
        FakeMediaProvider.ROWS.clear();
        Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
        FakeMediaProvider.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", photo.getPath());
        // One photo and one video in the same folder, the video with a duration.
        FakeMediaProvider.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data", video.getPath(), "duration", 65000);
        ProFileActivity files = openFiles("timage");
        try {
            GridView grid = files.findViewById(R.id.gv_file_grid);
            for (int i = 0; i < 250 && grid.getAdapter().getCount() == 0; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            grid.performItemClick(null, 0, 0); // the album's photos
            shadowOf(Looper.getMainLooper()).idle();
            // The first photo of the opened album is long-pressed, so the prompt names that file.
            grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals(files.getString(R.string.save_file) + " a.jpg?", shadowOf(dialog).getMessage().toString());
            // The negative button dismisses the prompt, so the next dialog checked is the video's.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            files.findViewById(R.id.tv_file_video).performClick();
            GridView videos = files.findViewById(R.id.gv_video);
            // Long-presses the first video on the video tab; the prompt must name v.mp4.
            videos.getOnItemLongClickListener().onItemLongClick(videos, null, 0, 0);
            dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals(files.getString(R.string.save_file) + " v.mp4?", shadowOf(dialog).getMessage().toString());
        } finally {
            files.finish();
        }
    }

    /** The file screen as the remote's photo or video button opens it. */
    private ProFileActivity openFiles(String path) {
        // The "path" extra picks the tab the screen opens on, such as "timage" or "tvideo".
        Intent intent = new Intent(connected.app, ProFileActivity.class).putExtra("path", path);
        return Robolectric.buildActivity(ProFileActivity.class, intent).setup().get();
    }

    /** The two remote screens: the TV picture as JPEG frames, and as H.264. */
    private static final List<Class<? extends Activity>> MIRRORS = List.of(RemoteMainActivity.class, RemoteMainActivityV2.class);

    @Test
    public void accelerometerReachesTheBoxBeforeAndAfterAPause() throws Exception {
        SensorManager sensors = (SensorManager) connected.app.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added, so the remote screen has a sensor to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<RemoteMainActivity> remote = Robolectric.buildActivity(RemoteMainActivity.class).setup();
        try {
            for (int i = 1; i <= 2; i++) {
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {i, 0, 9}).setTimestamp(i).build());
                // The box must record the timestamp and the values as floats, for example "time 2
                // [2.0, 0.0, 9.0]" for the second event.
                assertNotNull(connected.box.await("12305 sensor 257 type 1 time " + i + " [" + i + ".0, 0.0, 9.0]", 3000));
                // Pausing and resuming between events checks that the second event still arrives
                // after resume.
                remote.pause().resume();
                shadowOf(Looper.getMainLooper()).idle(); // the overlay ball lays out again
            }
        } finally {
            remote.get().finish();
        }
    }

    @Test
    public void enterOnTheKeyboardReachesTheBoxOnce() throws Exception {
        String enter = connected.box.controlPort + " KEYEVENT " + KeyEvent.KEYCODE_ENTER;
        for (Class<? extends Activity> screen : MIRRORS) {
            Activity remote = Robolectric.buildActivity(screen).setup().get();
            try {
                for (int key : new int[] {KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DEL}) {
                    // Enter and Delete are each sent down then up, on both screens in MIRRORS.
                    remote.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
                    remote.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
                }
                assertNotNull(connected.box.await(connected.box.controlPort + " KEYEVENT " + KeyEvent.KEYCODE_DEL, 3000)); // sent after the Enter
                // Exactly one Enter line may be recorded, so a key's down and up make one event.
                assertEquals(screen.getSimpleName(), 1, connected.box.lines.stream().filter(enter::equals).count());
            } finally {
                remote.finish();
                // Clearing the lines lets the next screen's count include only its own events.
                connected.box.lines.clear();
            }
        }
    }

    @Test
    public void twoFingersOnTheMirrorReachTheBoxWhereEachTouches() throws Exception {
        // Captures the two numbers inside "={x,y}", allowing a sign, a decimal point and an
        // exponent.
        Pattern point = Pattern.compile("=\\{([-0-9.E]+),([-0-9.E]+)}");
        for (Class<? extends Activity> screen : MIRRORS) {
            Activity remote = Robolectric.buildActivity(screen, new Intent().putExtra("startMirror", true)).setup().get();
            try {
                View view = remote.findViewById(R.id.root_mirror_tv);
                // The first finger is at a quarter of the width and height, the second at half the
                // width and three quarters of the height.
                float[][] at = {{view.getWidth() / 4f, view.getHeight() / 4f}, {view.getWidth() / 2f, view.getHeight() * 3 / 4f}};
                MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
                MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
                for (int i = 0; i < 2; i++) {
                    ids[i] = new MotionEvent.PointerProperties();
                    ids[i].id = i;
                    coords[i] = new MotionEvent.PointerCoords();
                    coords[i].x = at[i][0];
                    coords[i].y = at[i][1];
                }
                // A pointer-down action with pointer index 1 in its index bits means the second
                // finger went down.
                int action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                // Two pointers, with zero meta and button state, precisions of 1, and zero device,
                // edge flags, source and flags.
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0));
                Matcher xy = point.matcher(connected.box.await(connected.box.controlPort + " MIRRORTOUCHEVENT " + action, 3000));
                for (int i = 0; i < 2; i++) {
                    assertTrue(xy.find());
                    // Each finger must map to a 1280 × 720 screen in proportion to the view,
                    // within 1. For example, the first finger maps to (320, 180) and the second to
                    // (640, 540).
                    assertEquals(screen.getSimpleName(), at[i][0] * 1280 / view.getWidth(), Float.parseFloat(xy.group(1)), 1);
                    assertEquals(screen.getSimpleName(), at[i][1] * 720 / view.getHeight(), Float.parseFloat(xy.group(2)), 1);
                }
            } finally {
                remote.finish();
                connected.box.lines.clear();
            }
        }
    }

    @Test
    public void aScreenDestroyedWithoutFinishingPromptsNoMore() throws Exception {
        // deviceModel is static; the old value is kept and restored in finally.
        String model = MainActivity.deviceModel;
        MainActivity.deviceModel = "PDP";
        try {
            for (Class<? extends Activity> screen : MIRRORS) {
                // tvMirrorHd is true for RemoteMainActivity and false for RemoteMainActivityV2.
                MainActivity.tvMirrorHd = screen == RemoteMainActivity.class; // each screen's case for its HD prompt
                // The screen is destroyed without finish() being called.
                Robolectric.buildActivity(screen).setup().pause().stop().destroy(); // as the system does on recreation
                // Moves the main looper's clock 2 s ahead, so any delayed prompt would have run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                // No dialog may have been shown for either screen.
                assertNull(screen.getSimpleName(), ShadowAlertDialog.getLatestDialog());
            }
        } finally {
            MainActivity.deviceModel = model;
            MainActivity.tvMirrorHd = false;
        }
    }
}
