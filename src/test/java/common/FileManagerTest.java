/*
 * Robolectric tests of a FileManager obtained from the sandboxed application context. They make
 * empty files under the single root it reports, then check the folder listing and the audio,
 * video, document, apk and image lists against them. They also check that a MediaStore change
 * notification, once the main looper runs, calls the refresh listener and updates the video list.
 * JUnit builds a new test instance for each test method, so the manager is fetched again per test,
 * and release() runs after each one.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Fetched when JUnit creates the test instance, which happens before each test method; so it
     * is looked up again after the previous test's release() call.
     */
    private final FileManager fileManager = FileManager.getInstance(context);

    @After
    public void release() {
        // Runs after every test, whether it passed or failed, so the next test's getInstance call
        // follows a release.
        fileManager.release();
    }

    /**
     * Creates any missing parent folders first, so nested names such as "DCIM/Camera/a.jpg" work.
     * The results of mkdirs and createNewFile are not checked, so a folder or file that already
     * exists does not stop the call.
     */
    private static File make(File dir, String name) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    // the roots, a folder's entries and the audio, video, document, apk and image lists
    @Test
    public void listsRootsDirectoriesAndMedia() throws IOException {
        ArrayList<File> roots = fileManager.getRootFiles();
        assertEquals(1, roots.size());
        File root = roots.get(0);
        File music = make(root, "Music/song.mp3");
        File movie = make(root, "Movies/clip.mp4");
        File doc = make(root, "Documents/report.pdf");
        File apk = make(root, "Download/app.apk");
        File photo = make(root, "DCIM/Camera/a.jpg");

        ArrayList<File> listed = fileManager.listFiles(new File(root, "DCIM"));
        // The DCIM listing is expected to start with an entry named ".#" that sits in the root
        // folder, not in DCIM, followed by the Camera subfolder; the next assert checks that the
        // entry's parent is the root.
        assertEquals(new File(root, ".#"), listed.get(0));
        assertEquals(new File(root, "DCIM/Camera"), listed.get(1));
        assertTrue(fileManager.isRoot(listed.get(0).getParentFile()));

        assertEquals(Arrays.asList(music), fileManager.getAudios());
        assertEquals(Arrays.asList(movie), fileManager.getVideos());
        assertEquals(Arrays.asList(doc), fileManager.getDocuments());
        assertEquals(Arrays.asList(apk), fileManager.getApks());
        // The image folder list holds the folder that contains the photo (DCIM/Camera), not the
        // photo itself; getImages on that folder then yields the photo.
        assertEquals(Arrays.asList(photo.getParentFile()), fileManager.getImageFolders());
        assertEquals(Arrays.asList(photo), fileManager.getImages(photo.getParentFile()));
    }

    // a MediaStore change refreshes the lists
    @Test
    public void aMediaChangeRefreshesTheLists() throws IOException {
        File root = fileManager.getRootFiles().get(0);
        // A one-element array lets the lambda increment a counter, since a lambda can only capture
        // effectively final locals.
        int[] refreshed = {0};
        fileManager.setRefreshListener(() -> refreshed[0]++);
        // The video list is read once before the new file exists, so the later refresh is what
        // makes it show up.
        assertEquals(0, fileManager.getVideos().size());
        File movie = make(root, "Movies/new.mp4");

        context.getContentResolver().notifyChange(MediaStore.Files.getContentUri("external"), null);
        // Runs the work that the notification posted to the main looper, so the listener has fired
        // before the asserts; exactly one call is expected per notification.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, refreshed[0]);
        assertEquals(Arrays.asList(movie), fileManager.getVideos());
    }
}
