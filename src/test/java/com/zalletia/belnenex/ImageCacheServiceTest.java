/*
 * Runs ImageCacheService on a folder of generated photos and checks the scaled copies it writes
 * under ".esharecache" in the app-specific storage path. Each action selects a target size and its
 * subfolder. A copy's file name is the photo's path below the external storage root, with every
 * slash turned into "$". Each test sets StorageUtils.appSpecificPath before the service runs,
 * because the copy paths are read from it, and releases the FileManager instance afterwards.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.zalletia.belnenex.filesearch.StorageUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

import common.FileManager;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void release() {
        FileManager.getInstance(context).release();
    }

    @Test
    public void writesCompressedCopiesOfTheFolderImages() throws Exception {
        File dir = new File(context.getFilesDir(), "dcim/camera");
        dir.mkdirs();
        // A 3000x2000 photo of more than 640 KB, which each copy scales down to fit its target
        File photo = new File(dir, "a.png");
        BufferedImage image = new BufferedImage(3000, 2000, BufferedImage.TYPE_INT_RGB);
        // Only the top 200 rows get random colours, and random pixels compress poorly, so the PNG
        // passes the 640 KB mark while the rest of the picture stays black.
        image.setRGB(0, 0, 3000, 200, new Random(1).ints(3000 * 200).toArray(), 0, 3000);
        ImageIO.write(image, "png", photo);
        // On a phone StorageUtils.listAllStorage finds this folder under the external root.
        StorageUtils.appSpecificPath = context.getExternalFilesDir(null).getPath();
        // With external root R, the path R/dcim/camera/a.png becomes $dcim$camera$a.png.
        String copyName = photo.getAbsolutePath().replace(StoragePaths.externalStoragePath, "").replace("/", "$");

        // Each action gets its own service built from its intent; handleIntent does the work on
        // the test thread, so the copies exist once the loop ends.
        for (String action : new String[]{ImageCacheService.ACTION_CACHE_480X320, ImageCacheService.ACTION_CACHE_1920X1080}) {
            Intent intent = new Intent(action).putExtra("dir", dir.getPath());
            Robolectric.buildIntentService(ImageCacheService.class, intent).create().handleIntent();
        }

        String[] folders = {"720p", "1080p"};
        // 2000 / 720 is about 2.78, which rounds up to 3, and 3000 / 3 = 1000; 2000 / 1080 is
        // about 1.85, which rounds up to 2, giving 1500. Both sides are divided by the same whole
        // factor.
        int[] widths = {1000, 1500}; // 3000 / ceil(2000 / 720.0), 3000 / ceil(2000 / 1080.0)
        for (int i = 0; i < folders.length; i++) {
            File copy = new File(StorageUtils.appSpecificPath + "/.esharecache/" + folders[i] + "/" + copyName);
            assertTrue(copy.getPath(), copy.length() > 0);
            assertEquals(widths[i], ImageIO.read(copy).getWidth());
        }
    }

    // a damaged photo of more than 640 KB is passed over; the folder's other photos still get their copy
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the damaged file decodes to null
    public void aPhotoThatCannotBeDecodedIsPassedOver() throws Exception {
        File dir = new File(context.getFilesDir(), "dcim/damaged");
        dir.mkdirs();
        // 700 KB that form no image, under a .jpg name: large enough to be processed, but it
        // cannot be decoded.
        Files.write(new File(dir, "a.jpg").toPath(), new byte[700 * 1024]);
        File photo = new File(dir, "b.png");
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", photo);
        StorageUtils.appSpecificPath = context.getExternalFilesDir(null).getPath();

        Intent intent = new Intent(ImageCacheService.ACTION_CACHE_480X320).putExtra("dir", dir.getPath());
        Robolectric.buildIntentService(ImageCacheService.class, intent).create().handleIntent();

        String copyName = photo.getAbsolutePath().replace(StoragePaths.externalStoragePath, "").replace("/", "$");
        // The 300x200 photo keeps its width, because ceil(200 / 720.0) = 1 and 300 / 1 = 300.
        assertEquals(300, ImageIO.read(new File(StorageUtils.appSpecificPath + "/.esharecache/720p/" + copyName)).getWidth());
    }
}
