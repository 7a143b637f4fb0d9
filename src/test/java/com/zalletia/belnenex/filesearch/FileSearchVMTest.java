/*
 * Tests file-search helpers. FileSearchVM groups MediaStore image rows into albums by folder, and
 * it registers and later removes a content observer as its ViewModel is created and cleared.
 * FileUtils.copyFileAsOwn reports each copy through a callback, and
 * StorageUtils.getStorageDirectories lists storage roots while skipping a null folder. MediaStore
 * rows come from FakeMediaProvider, whose static ROWS list is cleared before use. Results produced
 * off the test thread are awaited by short sleeps in bounded loops, idling the main looper where
 * delivery goes through it.
 */
package com.zalletia.belnenex.filesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelStore;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.zalletia.belnenex.FakeMediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileSearchVMTest {

    // albums grouped by folder from MediaStore rows, a gone file left out
    @Test
    public void albumsComeFromMediaStoreRows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File pictures = new File(app.getFilesDir(), "Pictures");
        File camera = new File(app.getFilesDir(), "DCIM/Camera");
        FakeMediaProvider.ROWS.clear();
        Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
        // Three real files in two folders: one in Pictures and two in DCIM/Camera.
        for (File photo : new File[]{image(pictures, "p.png"), image(camera, "a.jpg"), image(camera, "b.jpg")}) {
            FakeMediaProvider.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", photo.getPath());
        }
        // No file exists at this path, so this row must not form or join an album.
        FakeMediaProvider.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", "/gone/x.jpg");

        // The factory creates the ViewModel with the Application, as the app's own screens would
        // get it.
        FileSearchVM vm = ViewModelProvider.AndroidViewModelFactory.getInstance(app).create(FileSearchVM.class);
        List<List<AlbumItem>> seen = new ArrayList<>();
        // observeForever needs no lifecycle owner; each list the LiveData emits is kept, and only
        // the first one is checked.
        vm.getAlbums().observeForever(seen::add);
        // The albums are delivered through the main looper, so the loop sleeps and then idles it,
        // for at most 200 × 20 ms = 4 s.
        for (int i = 0; i < 200 && seen.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        List<AlbumItem> albums = seen.get(0);
        // Two albums are expected: DCIM/Camera with a.jpg and b.jpg first, then Pictures with
        // p.png, whose title is its folder name.
        assertEquals(2, albums.size());
        assertEquals(camera, albums.get(0).getFile());
        assertEquals(2, albums.get(0).getPhotos().size());
        assertEquals("Pictures", albums.get(1).getTitle());
    }

    // a cleared ViewModel (its screen finished) stops watching MediaStore
    @Test
    public void aClearedViewModelStopsWatchingMediaStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ViewModelStore store = new ViewModelStore();
        // Tying the ViewModel to its own store lets store.clear() below clear it. Calling
        // getAlbums starts the load that registers the observer.
        new ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(app)).get(FileSearchVM.class).getAlbums();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Registration happens off the test thread, so the loop polls for the observer for up to 4
        // s before the count is checked.
        for (int i = 0; i < 200 && shadowOf(app.getContentResolver()).getContentObservers(images).isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(images).size());

        // Clearing the store calls the ViewModel's onCleared, after which no observer may remain
        // on the images uri.
        store.clear();
        for (int i = 0; i < 200 && !shadowOf(app.getContentResolver()).getContentObservers(images).isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(images).isEmpty());
    }

    // copyFileAsOwn: a uri no provider answers is still copied; a gone file is reported as an error
    @Test
    public void copyFileAsOwnReportsEachCopy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // appSpecificPath is static and is set to the app's external files folder before copying.
        StorageUtils.appSpecificPath = app.getExternalFilesDir(null).getPath();
        File source = new File(app.getFilesDir(), "note.txt");
        Files.write(source.toPath(), "hello".getBytes());
        // The callback may run on another thread, so results go through a blocking queue, and the
        // test waits on it with a timeout.
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        FileUtils.CopyFileAsOwnCallback callback = new FileUtils.CopyFileAsOwnCallback() {
            @Override
            public void saveSuccess(File file) {
                results.add(file);
            }

            @Override
            public void saveError(Exception e) {
                results.add(e);
            }
        };

        FileUtils.copyFileAsOwn(app, Uri.fromFile(source), callback);
        // 5 is the length of "hello". poll returns null after 5 s, and that null would fail the
        // cast and length check.
        assertEquals(5, ((File) results.poll(5, TimeUnit.SECONDS)).length());
        // Deleting the source makes the second copy fail; the error must reach saveError as a
        // FileNotFoundException.
        source.delete();
        FileUtils.copyFileAsOwn(app, Uri.fromFile(source), callback);
        assertTrue(results.poll(5, TimeUnit.SECONDS) instanceof FileNotFoundException);
    }

    // a card that is out gives a null folder; the storage that is in is still listed
    @Test
    public void anEjectedCardLeavesTheOtherStorageListed() {
        Application app = RuntimeEnvironment.getApplication();
        File own = app.getExternalFilesDir(null);
        // The wrapper reports two external folders: the app's own, and null in place of a card
        // that is out.
        Context cardOut = new ContextWrapper(app) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                return new File[]{own, null};
            }
        };
        // The expected root is the own folder's path cut before "/Android". For example, a path of
        // the form R/Android/data/pkg/files gives R, and the null entry adds nothing.
        assertEquals(Arrays.asList(new File(own.getPath().split("/Android")[0])), StorageUtils.getStorageDirectories(cardOut));
    }

    /**
     * Creates the folder and an empty file in it. createNewFile's result is ignored, so a file
     * left from an earlier run is reused.
     */
    private static File image(File dir, String name) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        file.createNewFile();
        return file;
    }
}
