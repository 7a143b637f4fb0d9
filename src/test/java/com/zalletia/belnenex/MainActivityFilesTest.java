/*
 * Robolectric tests for MainActivity's file tabs and for the casting and copying they start, run
 * against a TvBox on loopback that saves into a fresh temporary directory. Before each test, two
 * songs and two pictures are written under the storage root the app derives from its external
 * files directory. Tests connect through MainScreen, then take started activities and services
 * from Robolectric's records and build them by hand. The checks read what the box logged, fetched
 * over HTTP or saved.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnenex.client.pdp.R;
import com.belnenex.util.MsgPassService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import common.FileManager;
import tvbox.TvBox;

@RunWith(RobolectricTestRunner.class)
public class MainActivityFilesTest {
    /**
     * Cast to ContextApp because the tests call its connection and local-port setters.
     */
    private final ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
    private TvBox box;
    private MainActivity main;
    private File root;

    @Before
    public void makeTreeAndStartBox() throws Exception {
        // The FileManager is obtained through getInstance, so one instance is shared across tests;
        // it is released before the files below are written.
        FileManager.getInstance(app).release();
        // The storage root the app finds: the part of its external files dir before "/Android".
        root = new File(app.getExternalFilesDir(null).getPath().split("/Android")[0]);
        for (String name : new String[]{"Music/a song.mp3", "Music/b song.mp3", "Pictures/one.jpg", "Pictures/two.jpg"}) {
            File file = new File(root, name);
            file.getParentFile().mkdirs();
            // Each file gets 1000 bytes plus the length of its name; all four names are 16
            // characters, so each file is 1016 bytes.
            Files.write(file.toPath(), new byte[1000 + name.length()]);
        }
        box = new TvBox();
        box.controlPort = 0;
        // Files the box saves land here, and the long-press test compares their length with the
        // source.
        box.storage = Files.createTempDirectory("tvbox").toFile();
        box.start();
    }

    @After
    public void stopBox() {
        if (main != null) {
            // main is set only by tests that launch it, so it can be null here.
            main.finish();
        }
        ContextApp.wdc20Hosts.clear();
        box.stop();
    }

    @Test
    public void fileTabsListTheTree() throws Exception {
        main = MainScreen.launch("127.0.0.1");
        ListView list = main.findViewById(R.id.file_list);

        tap(R.id.layout_directory);
        // The root lists Android, Music and Pictures; Android is the folder holding the app's own
        // external files directory.
        assertEquals(Arrays.asList("Android", "Music", "Pictures"), names(list));
        // Item 1 is Music, and its listing begins with a .# entry ahead of the songs.
        shadowOf(list).performItemClick(1);
        idle();
        assertEquals(Arrays.asList(".#", "a song.mp3", "b song.mp3"), names(list));
        // Clicking .# at index 0 returns to the root listing.
        shadowOf(list).performItemClick(0);
        idle();
        assertEquals(Arrays.asList("Android", "Music", "Pictures"), names(list));

        tap(R.id.layout_audio);
        // The audio tab lists the songs themselves, without the folders around them.
        assertEquals(Arrays.asList("a song.mp3", "b song.mp3"), names(list));
    }

    @Test
    public void openingASongCastsItAndNextCastsTheNextSong() throws Exception {
        connect();
        tap(R.id.layout_audio);
        shadowOf((ListView) main.findViewById(R.id.file_list)).performItemClick(0);
        Intent player = next(RemotePlayer.class);
        // Robolectric does not run started services, so runCommands delivers the queued
        // MsgPassService intents that carry the open command to the box.
        runCommands();
        File first = new File(root, "Music/a song.mp3");
        // The box then fetches the song over HTTP from the phone's WebServer and logs its path and
        // length, here 1016.
        assertEquals("http fetched " + first.getPath() + " " + first.length(),
                box.await("http fetched", 5000));

        RemotePlayer remote = Robolectric.buildActivity(RemotePlayer.class, player).setup().get();
        assertEquals("a song.mp3", ((TextView) remote.findViewById(R.id.tv_media_name)).getText().toString());
        remote.findViewById(R.id.btn_next).performClick();
        runCommands();
        // The next button sends Openfile Open with b song.mp3's full path, encoded by
        // UrlCodec.encodePath.
        assertNotNull(box.await(box.controlPort + " Openfile Open " + UrlCodec.encodePath(root + "/Music/b song.mp3"), 3000));
        assertEquals("b song.mp3", ((TextView) remote.findViewById(R.id.tv_media_name)).getText().toString());
    }

    @Test
    public void longPressSavesAFileToTheBoxWithProgress() throws Exception {
        connect();
        tap(R.id.layout_audio);
        ListView list = main.findViewById(R.id.file_list);
        // Calls the long-press listener directly for position 1, b song.mp3, with no item view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button confirms the save and leads to CopyFileActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent copy = next(CopyFileActivity.class);
        runCommands();
        assertNotNull(box.await(box.controlPort + " Savefile Save", 3000));

        CopyFileActivity activity = Robolectric.buildActivity(CopyFileActivity.class, copy).setup().get();
        // three polls that report the transfer done; a poll whose reply MainActivity's poller took is lost
        for (int i = 0; i < 3 && !activity.isFinishing(); i++) {
            MainScreen.idleUntil(activity::isFinishing);
        }
        assertTrue(activity.isFinishing());
        // The toast joins the file name, the save_file string and the Upload folder under external
        // storage.
        assertEquals("b song.mp3" + app.getString(R.string.save_file)
                + android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/Upload",
                ShadowToast.getTextOfLatestToast());
        // The copy on the box must match the source, 1016 bytes.
        assertEquals(new File(root, "Music/b song.mp3").length(), new File(box.storage, "b song.mp3").length());
    }

    @Test
    public void anImageFromTheFolderGridOpensImageControlWhichCastsIt() throws Exception {
        connect();
        tap(R.id.layout_image);
        GridView grid = main.findViewById(R.id.gridview);
        // The image tab lists folders first, and item 0 is the Pictures directory itself.
        assertEquals(new File(root, "Pictures"), grid.getAdapter().getItem(0));
        // Clicking the folder fills the same grid with its images.
        grid.performItemClick(null, 0, 0);
        idle();
        assertEquals(Arrays.asList("one.jpg", "two.jpg"), names(grid));
        // Position 1 is two.jpg, which opens ImageControl.
        grid.performItemClick(null, 1, 1);
        Intent image = next(ImageControl.class);

        // Setting up ImageControl queues the cast command, which runCommands then delivers.
        Robolectric.buildActivity(ImageControl.class, image).setup();
        runCommands();
        File two = new File(root, "Pictures/two.jpg");
        assertEquals("http fetched " + two.getPath() + " " + two.length(), box.await("http fetched", 5000));
    }

    private void connect() throws Exception {
        app.setLocalPort(0); // the phone's WebServer on a free port, announced to the box in auth
        main = MainScreen.launch("127.0.0.1");
        MainScreen.pickFirstBox(main);
        // Waits up to three seconds for sayHello, the handshake line the other tests also wait
        // for.
        assertNotNull(box.await(box.controlPort + " sayHello", 3000));
    }

    private void tap(int id) throws InterruptedException {
        main.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Casts each adapter item to File, so it works only on adapters that hold files.
     */
    private static List<String> names(AdapterView<?> view) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            names.add(((File) view.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** Waits for main to start an activity of the given class and returns its intent. */
    private Intent next(Class<? extends Activity> type) throws InterruptedException {
        Intent[] found = new Intent[1];
        MainScreen.idleUntil(() -> {
            // Each pass drains every recorded start and keeps the last match, so starts of other
            // classes are thrown away.
            for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        assertNotNull(type.getSimpleName() + " not started", found[0]);
        return found[0];
    }

    /** Runs the commands given to MsgPassService, which writes them to the box. */
    private void runCommands() {
        // Only MsgPassService intents are run; other started services are taken off the queue and
        // dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && MsgPassService.class.getName().equals(i.getComponent().getClassName())) {
                // Builds a new service for each intent and calls startCommand with flags 0 and
                // start id 1.
                Robolectric.buildService(MsgPassService.class, i).create().startCommand(0, 1);
            }
        }
    }

    @Test
    public void copyProgressIsReadFromItsMarkerOn() throws Exception {
        // A server with a backlog of 1 on a free loopback port plays the box for this test.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // a box whose progress replies come after a line left over from another request
            box.thread(() -> {
                try (Socket peer = server.accept()) {
                    InputStream in = peer.getInputStream();
                    // After each read, however the request is split, the whole reply set is
                    // written again; the loop ends when the client side closes.
                    while (in.read(new byte[1024]) > 0) {
                        peer.getOutputStream().write("nopass\r\ngetCopyProgress\r\nb song.mp3\r\n100\r\nT\r\n".getBytes());
                    }
                } catch (Exception e) {
                }
            });
            app.setConnection(new Socket("127.0.0.1", server.getLocalPort()), "127.0.0.1", server.getLocalPort(), false);
            Intent copy = new Intent(app, CopyFileActivity.class).putExtra("saveFile", new File(root, "Music/b song.mp3").getPath());
            CopyFileActivity activity = Robolectric.buildActivity(CopyFileActivity.class, copy).setup().get();
            MainScreen.idleUntil(activity::isFinishing);
            assertTrue(activity.isFinishing());
            // The 100 in the reply is shown as 100%.
            assertEquals("100%", ((TextView) activity.findViewById(R.id.textpro)).getText().toString());
        } finally {
            // Clearing the connection in finally keeps this socket from reaching other tests, even
            // when an assertion fails.
            app.setConnection(null, null, 0, false);
        }
    }
}
