package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.belnenex.client.pdp.R;
import com.belnenex.util.MsgPassService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import belnenex.remote2.RemoteControlClient;
import tvbox.TvBox;

@RunWith(RobolectricTestRunner.class)
public class CopyFileActivityTest {

    @Test
    public void finishesWithTheSavedMessageWhenTheBoxHasTheFile() throws Exception {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        TvBox box = new TvBox();
        box.controlPort = 0;
        box.transferPort = 0;
        box.discoveryPort = 0;
        box.storage = Files.createTempDirectory("tvbox").toFile();
        box.start();
        app.setLocalPort(0);
        ServiceController<WebServer> web = Robolectric.buildService(WebServer.class).create();
        File file = new File(app.getCacheDir(), "holiday clip.mp4");
        Files.write(file.toPath(), new byte[200000]);
        try {
            Socket socket = new Socket("127.0.0.1", box.controlPort);
            app.setConnection(socket, "127.0.0.1", box.controlPort, false);
            socket.getOutputStream().write(("auth\r\n" + Environment.getExternalStorageDirectory().getAbsolutePath()
                    + " " + app.getLocalPort() + " onelong\r\n\r\n").getBytes());
            new RemoteControlClient(app).saveFile(file);
            Intent command = shadowOf(app).getNextStartedService();
            Robolectric.buildService(MsgPassService.class, command).create().startCommand(0, 1);

            Intent intent = new Intent(app, CopyFileActivity.class).putExtra("saveFile", file.getPath());
            CopyFileActivity activity = Robolectric.buildActivity(CopyFileActivity.class, intent).setup().get();
            for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
            assertEquals(file.getName() + app.getString(R.string.save_file)
                    + Environment.getExternalStorageDirectory().getAbsolutePath() + "/Upload", ShadowToast.getTextOfLatestToast());
            assertEquals(200000, new File(box.storage, file.getName()).length());
        } finally {
            app.setConnection(null, null, 0, false);
            web.destroy();
            box.stop();
        }
    }
}
