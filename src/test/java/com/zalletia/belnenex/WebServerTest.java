package com.zalletia.belnenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WebServerTest {

    @Test
    public void servesAFileOnThePortItGivesThroughTheBinder() throws Exception {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        app.setLocalPort(0);
        File file = new File(app.getCacheDir(), "my song.mp3");
        byte[] bytes = "ID3 some music".getBytes();
        Files.write(file.toPath(), bytes);
        ServiceController<WebServer> service = Robolectric.buildService(WebServer.class).create();
        try {
            int port = RemoteService.Stub.asInterface(service.get().onBind(new Intent())).getPort();
            assertTrue(port > 0);
            URL url = new URL("http://127.0.0.1:" + port + UrlCodec.encodePath(file.getAbsolutePath()));
            try (InputStream in = url.openStream()) {
                assertArrayEquals(bytes, in.readAllBytes());
            }
        } finally {
            service.destroy();
        }
    }
}
