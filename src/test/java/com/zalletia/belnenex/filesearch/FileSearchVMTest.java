package com.zalletia.belnenex.filesearch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.arch.lifecycle.ViewModelProvider;
import android.os.Looper;
import android.provider.MediaStore;

import com.zalletia.belnenex.FakeMediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileSearchVMTest {

    // albums grouped by folder from MediaStore rows, a gone file left out: the job tests' MediaStore is empty
    @Test
    public void albumsComeFromMediaStoreRows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File pictures = new File(app.getFilesDir(), "Pictures");
        File camera = new File(app.getFilesDir(), "DCIM/Camera");
        FakeMediaProvider.ROWS.clear();
        Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
        for (File photo : new File[]{image(pictures, "p.png"), image(camera, "a.jpg"), image(camera, "b.jpg")}) {
            FakeMediaProvider.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", photo.getPath());
        }
        FakeMediaProvider.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", "/gone/x.jpg");

        FileSearchVM vm = ViewModelProvider.AndroidViewModelFactory.getInstance(app).create(FileSearchVM.class);
        List<List<AlbumItem>> seen = new ArrayList<>();
        vm.getAlbums().observeForever(seen::add);
        for (int i = 0; i < 200 && seen.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        List<AlbumItem> albums = seen.get(0);
        assertEquals(2, albums.size());
        assertEquals(camera, albums.get(0).getFile());
        assertEquals(2, albums.get(0).getPhotos().size());
        assertEquals("Pictures", albums.get(1).getTitle());
    }

    private static File image(File dir, String name) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        file.createNewFile();
        return file;
    }
}
