package com.zalletia.belnenex;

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

import java.awt.image.BufferedImage;
import java.io.File;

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
        File photo = new File(dir, "a.png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
        // On a phone StorageUtils.listAllStorage finds this folder under the external root.
        StorageUtils.appSpecificPath = context.getExternalFilesDir(null).getPath();
        String copyName = photo.getAbsolutePath().replace(StoragePaths.externalStoragePath, "").replace("/", "$");

        for (String size : new String[]{"480X320", "1920X1080"}) {
            Intent intent = new Intent("com.zalletia.belnenex.intent.CACHE_" + size).putExtra("dir", dir.getPath());
            Robolectric.buildIntentService(ImageCacheService.class, intent).create().handleIntent();
        }

        for (String folder : new String[]{"720p", "1080p"}) {
            File copy = new File(StorageUtils.appSpecificPath + "/.esharecache/" + folder + "/" + copyName);
            assertTrue(copy.getPath(), copy.length() > 0);
        }
    }
}
