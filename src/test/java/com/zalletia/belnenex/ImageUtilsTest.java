package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import tvbox.TvBox;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {
    private TvBox box;

    @Before
    public void startBox() throws Exception {
        box = new TvBox();
        box.controlPort = 0;
        box.transferPort = 0;
        box.start();
    }

    @After
    public void stopBox() {
        box.stop();
    }

    @Test
    public void captureSavesTheBoxScreenAsAJpeg() throws Exception {
        String path = ImageUtils.capture("127.0.0.1");
        assertNotNull(path);
        assertNotNull(box.await("48689 getScreenCap", 3000));
        BufferedImage image = ImageIO.read(new File(path));
        assertEquals(box.screenWidth, image.getWidth());
        assertEquals(box.screenHeight, image.getHeight());
    }
}
