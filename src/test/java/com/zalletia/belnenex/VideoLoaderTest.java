/*
 * Checks that VideoLoader.loadVideos builds its list from the MediaStore video rows that
 * FakeMediaProvider serves. It keeps only rows whose file exists on disk, and copies each kept
 * row's path and duration into a VideoBean.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoLoaderTest {

    // a MediaStore row whose file is gone is left out of the video list
    @Test
    public void loadsTheVideosMediaStoreLists() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File clip = new File(context.getFilesDir(), "clip.mp4");
        clip.createNewFile();
        // ROWS is static and shared by every test that uses the fake provider, so it is emptied
        // before this test adds its own rows.
        FakeMediaProvider.ROWS.clear();
        // Registers the fake under the "media" authority, so MediaStore queries made by the loader
        // reach it.
        Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
        FakeMediaProvider.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data", clip.getPath(), "duration", 65000);
        // No file is ever created at this path, so the row must be dropped, leaving one video
        // whose duration is the 65000 given above.
        FakeMediaProvider.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data", "/gone/old.mp4", "duration", 1000);

        ArrayList<VideoBean> videos = VideoLoader.loadVideos(context);

        assertEquals(1, videos.size());
        assertEquals(clip.getPath(), videos.get(0).getFilePath());
        assertEquals(65000, videos.get(0).getDuration());
    }
}
