/*
 * Drives MainActivity against a local TvBox through its casting features: mirroring the box's
 * screen, streaming the phone's screen, and the eMyLive camera screen with its picture and voice
 * functions. Each test connects through MainScreen and taps a tile. It takes the screen or service
 * that the tap started from Robolectric's records and builds it by hand. It then waits for the
 * lines the box logs, each prefixed with the port it arrived on. Two shadows replace native
 * platform parts: a JPEG compressor for camera frames and a camera that can refuse to open.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaCodec;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belnenex.client.pdp.R;
import com.belnenex.mirror.AndroidMirrorScreenCaptureService;
import com.belnenex.util.MsgPassService;
import com.zalletia.belnenex.tvremote.RemoteMainActivity;
import com.zalletia.belnenex.tvremote.RemoteMainActivityV2;
import com.zalletia.emylive.EMyLiveProActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import tvbox.CastParts;
import tvbox.TvBox;

@RunWith(RobolectricTestRunner.class)
public class MainActivityCastTest {
    /**
     * A fresh box for each test, built in makeBox and stopped in stopBox.
     */
    private TvBox box;

    @Before
    public void makeBox() {
        box = new TvBox();
        box.name = "LivingRoomTV";
        box.controlPort = 0;
    }

    @After
    public void stopBox() {
        box.stop();
        // busy is static, so it must be cleared here; otherwise a test that set it would make
        // every later Camera.open fail.
        BusyCamera.busy = false;
    }

    private MainActivity connect() throws Exception {
        // The box has to be running before main launches; the method returns main after it has
        // picked the first box found.
        box.start();
        MainActivity main = MainScreen.launch("127.0.0.1");
        MainScreen.pickFirstBox(main);
        return main;
    }

    /** Waits for main to start the given screen and returns its intent. */
    private static Intent started(MainActivity main, Class<?> screen) throws InterruptedException {
        // A one-element array lets the lambda store the match, since a lambda cannot assign a
        // local variable.
        Intent[] found = new Intent[1];
        MainScreen.idleUntil(() -> {
            // Takes the recorded starts one at a time until one matches. Starts for other screens,
            // or without a component, are consumed on the way and cannot be found by a later call.
            for (Intent i; found[0] == null && (i = shadowOf(main).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        assertNotNull(screen.getSimpleName() + " started", found[0]);
        return found[0];
    }

    /** The next start of the given service (started services run only when a test runs them). */
    private static Intent startedService(Class<?> service) {
        Intent start;
        do {
            // Each call consumes recorded service starts up to and including the match; if none is
            // left, start is null and the assertion fails.
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (start != null && !new ComponentName(RuntimeEnvironment.getApplication(), service).equals(start.getComponent()));
        assertNotNull(service.getSimpleName() + " started", start);
        return start;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so the field has to be declared
        // there and not in a superclass.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void mirrorTvShowsTheBoxScreen() throws Exception {
        box.features = "00010101"; // no H.264 mirror (bit 21): the JPEG frames of RemoteMainActivity
        MainActivity main = connect();
        // the tile takes no click within a second of the device's start (uptime)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.findViewById(R.id.layout_mirror_tv).performClick();
        Intent intent = started(main, RemoteMainActivity.class);
        assertTrue(intent.getBooleanExtra("startMirror", false));
        RemoteMainActivity mirror = Robolectric.buildActivity(RemoteMainActivity.class, intent).setup().get();
        try {
            ImageView screen = mirror.findViewById(R.id.full_touchPad_mouse);
            MainScreen.idleUntil(() -> screen.getDrawable() != null);
            // The frame answers the screen-capture request that the box received on its discovery
            // port.
            assertNotNull(box.await(box.discoveryPort + " getScreenCap", 1000));
            Bitmap frame = ((BitmapDrawable) screen.getDrawable()).getBitmap();
            // 1280x720 is the size of the picture the box sends back.
            assertEquals(1280, frame.getWidth());
            assertEquals(720, frame.getHeight());
            // a touch reaches the box at the point of its screen that the picture shows under the finger
            MainScreen.idleUntil(() -> !screen.isLayoutRequested());
            // mapRect turns the drawable's bounds into view coordinates, which shows where the
            // scaled picture sits inside the view, including any empty margin around it.
            RectF shown = new RectF(screen.getDrawable().getBounds());
            screen.getImageMatrix().mapRect(shown);
            float x = screen.getWidth() / 4f, y = screen.getHeight() / 4f;
            mirror.findViewById(R.id.root_mirror_tv).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            String touch = box.await(box.controlPort + " MIRRORTOUCHEVENT", 3000);
            // The touch line carries "={x,y}"; the two numbers between the braces are split at the
            // comma.
            String[] xy = touch.substring(touch.indexOf("={") + 2, touch.indexOf('}')).split(",");
            // The offset from the picture's left edge is scaled from the shown width to 1280. For
            // a picture 640 wide starting at 0, a touch at 160 maps to 320. The tolerance of 1
            // covers rounding.
            assertEquals((x - shown.left) * 1280 / shown.width(), Float.parseFloat(xy[0]), 1);
            assertEquals((y - shown.top) * 720 / shown.height(), Float.parseFloat(xy[1]), 1);
        } finally {
            mirror.finish();
        }
    }

    @Test
    public void mirrorTvPlaysTheBoxStreamOnAnHdBox() throws Exception {
        List<Integer> nalTypes = new CopyOnWriteArrayList<>();
        // The decoder records each input buffer's NAL type, the low five bits of byte 4, which
        // follows a four-byte start code. Moving the position to the limit marks the whole buffer
        // as consumed.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> {
            nalTypes.add(in.get(4) & 0x1f);
            in.position(in.limit());
        }));
        box.features = "00200101"; // bit 21 (H.264 mirror); no bit 16, so main polls the box's abilities
        MainActivity main = connect();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main); // the tips screen comes and goes
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        // The test waits for this static flag before tapping, because the tap is then expected to
        // start RemoteMainActivityV2.
        MainScreen.idleUntil(() -> MainActivity.tvMirrorHd); // the box's ability answer: tvMirrorHD
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.findViewById(R.id.layout_mirror_tv).performClick();
        Intent intent = started(main, RemoteMainActivityV2.class);
        RemoteMainActivityV2 mirror = Robolectric.buildActivity(RemoteMainActivityV2.class, intent).setup().get();
        try {
            SurfaceView view = mirror.findViewById(R.id.belnenex_sv_preview);
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
            // The fake holder does not call its callbacks on its own, so surfaceCreated is sent to
            // each one by hand.
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
            // The mirror screen's start of MsgPassService is only recorded; running it here is
            // what leads the box to log TVMirrorStart.
            Robolectric.buildService(MsgPassService.class, startedService(MsgPassService.class)).create().startCommand(0, 1);
            assertNotNull(box.await(box.controlPort + " TVMirrorStart", 3000));
            MainScreen.idleUntil(() -> nalTypes.size() >= 2);
            assertEquals(List.of(8, 5), nalTypes.subList(0, 2)); // cut at start codes: the PPS, then an IDR picture
        } finally {
            mirror.finish();
        }
    }

    @Test
    public void escreenStreamsThePhoneScreenToTheBox() throws Exception {
        // The encoder copies each input buffer to its output unchanged, so the bytes queued below
        // reach the box exactly as written.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW);
        box.model = "E600ORE800"; // the model whose mirror carries the phone's sound
        MainActivity main = connect();
        main.findViewById(R.id.layout_escreen).performClick();
        ShadowActivity.IntentForResult[] capture = new ShadowActivity.IntentForResult[1];
        // Started-for-result screens with other request codes are skipped until the one with
        // request code 100, the capture consent.
        MainScreen.idleUntil(() -> (capture[0] = shadowOf(main).getNextStartedActivityForResult()) != null
                && capture[0].requestCode == 100);
        assertEquals(100, capture[0].requestCode);
        assertNotNull(box.await(box.controlPort + " Cast request", 1000));

        // the system's consent screen hands back a projection token
        Binder token = new Binder();
        // The proxy answers every IMediaProjection call with true, 0 or null, depending on the
        // return type, so the binder can act as a projection with no system server behind it.
        token.attachInterface((IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (p, m, a) -> m.getReturnType() == boolean.class ? Boolean.TRUE
                        : m.getReturnType() == int.class ? 0 : null), IMediaProjection.class.getName());
        Intent consent = new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        // Handing RESULT_OK and the token back to request 100 is what makes main start the capture
        // service.
        shadowOf(main).receiveResult(capture[0].intent, Activity.RESULT_OK, consent);
        Intent start = startedService(AndroidMirrorScreenCaptureService.class);

        AndroidMirrorScreenCaptureService service = Robolectric.buildService(AndroidMirrorScreenCaptureService.class, start)
                .create().startCommand(0, 1).get();
        try {
            // the virtual display draws into the encoder's surface; here one frame is queued by hand
            MediaCodec encoder = (MediaCodec) field(field(service, "mirrorSession"), "encoder");
            int index = encoder.dequeueInputBuffer(1000000);
            // Eight bytes: a four-byte start code, a NAL header byte and three payload bytes,
            // which the box logs as 8 bytes.
            encoder.getInputBuffer(index).put(new byte[] {0, 0, 0, 1, 0x65, 1, 2, 3});
            encoder.queueInputBuffer(index, 0, 8, 0, 0);
            // The video port comes from the first handler the box holds, its cast session.
            assertNotNull(box.await(((CastParts) box.handlers.get(0)).videoPort + " video #1 8 bytes", 3000));
            assertNotNull(box.await(box.transferPort + " reportOp#2#1", 1000));
            MainScreen.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null); // the box's accept may come after the video
            // the cast session stands: no retry ends the mirror
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(AndroidMirrorScreenCaptureService.isMirroring());
            assertEquals(main.getString(R.string.mirror_to_success, "LivingRoomTV"), ShadowToast.getTextOfLatestToast());
            // the notification's toggle turns the mirror off and on again, sound and all
            for (int i = 0; i < 2; i++) {
                main.sendBroadcast(new Intent("com.belnenex.mirror.ButtonClick").setPackage(main.getPackageName()).putExtra("ButtonId", 2));
                shadowOf(Looper.getMainLooper()).idle();
            }
            MainScreen.idleUntil(() -> box.lines.stream().filter(l -> l.endsWith("reportOp#2#1")).count() == 2);
            // A non-null audioStreamer after the restart shows that sound is sent again, as the
            // box model set above allows.
            assertNotNull(field(field(service, "mirrorSession"), "audioStreamer"));
        } finally {
            // onDestroy is called directly, so the service is torn down even when an assertion
            // fails.
            service.onDestroy();
        }
    }

    @Test
    public void mirrorServiceStartedWithoutProjectionDataStops() {
        Context app = RuntimeEnvironment.getApplication();
        // A plain intent carries no projection token; after the start command and destroy, no
        // receiver may remain for the button's broadcast.
        Robolectric.buildService(AndroidMirrorScreenCaptureService.class, new Intent(app, AndroidMirrorScreenCaptureService.class))
                .create().startCommand(0, 1).destroy();
        // the stopped service no longer takes its notification's button
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent("com.belnenex.mirror.ButtonClick").setPackage(app.getPackageName())).isEmpty());
    }

    /** The platform's NV21 to JPEG compression (native, so Robolectric lacks it): the luma as a grey JPEG. */
    @Implements(YuvImage.class)
    public static class ShadowJpegYuvImage {
        @RealObject
        private YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) throws IOException {
            // Only the first width*height bytes, the Y plane, are copied, which gives a grey
            // picture; the rectangle and quality arguments are not used.
            BufferedImage grey = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            grey.getRaster().setDataElements(0, 0, image.getWidth(), image.getHeight(),
                    Arrays.copyOf(image.getYuvData(), image.getWidth() * image.getHeight()));
            // ImageIO.write returns false when it finds no JPEG writer, and that value is passed
            // on.
            return ImageIO.write(grey, "jpg", stream);
        }
    }

    /** Cameras that another app holds while busy is set: Camera.open fails as on a device. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * volatile, since whatever thread opens the camera reads the flag while the test thread
         * sets it.
         */
        static volatile boolean busy;

        @Implementation
        protected static Camera open() {
            // The no-argument open goes to camera 0, so the busy check covers it too.
            return open(0);
        }

        @Implementation
        protected static Camera open(int cameraId) {
            if (busy) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(cameraId);
        }
    }

    /** Connects, taps the eMyLive tile and starts the live screen that the box's cast session opens. */
    private EMyLiveProActivity openEMyLive() throws Exception {
        // Camera 0 is registered as a back camera mounted at 90 degrees; the rotation checked
        // later follows from this orientation.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        MainActivity main = connect();
        main.findViewById(R.id.layout_emylive).performClick();
        Intent intent = started(main, EMyLiveProActivity.class);
        assertNotNull(box.await(box.controlPort + " Cast request", 1000));
        return Robolectric.buildActivity(EMyLiveProActivity.class, intent).setup().get();
    }

    @Test
    @Config(shadows = ShadowJpegYuvImage.class)
    public void eMyLiveSendsCameraFramesToTheBox() throws Exception {
        EMyLiveProActivity live = openEMyLive();
        try {
            assertNotNull(box.await(box.controlPort + " ScreenCap start", 3000));
            SurfaceView preview = live.findViewById(R.id.cameraview);
            shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 640, 480);
            // a fake holder has no Surface, so the camera keeps the screen's first preview size, 320x240
            Camera camera = (Camera) field(live, "camera");
            // 320 * 240 * 3 / 2 bytes is one NV21 frame at 320x240: a full luminance plane plus
            // chroma at a quarter of its size, in pairs.
            shadowOf(camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
            // the back camera's sensor sits at 90 degrees: the box turns the frame by 270 (the standby image by 0)
            String frame = " bytes 320x240 rotate 270";
            // Polls up to 150 times, 20 ms apart, which is about 3 s, and stops early once the
            // frame line appears.
            for (int i = 0; i < 150 && box.lines.stream().noneMatch(l -> l.endsWith(frame)); i++) {
                Thread.sleep(20);
            }
            assertTrue(box.lines.stream().anyMatch(l -> l.startsWith(box.discoveryPort + " camera frame") && l.endsWith(frame)));
            // the box ends the cast session: the live screen closes
            ((CastParts) box.handlers.get(0)).endCast();
            MainScreen.idleUntil(live::isFinishing);
            assertTrue(live.isFinishing());
        } finally {
            live.finish();
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void eMyLiveWithNoCameraToOpenClosesWithoutStreaming() throws Exception {
        // Set before the screen opens, so its first camera open fails.
        BusyCamera.busy = true;
        EMyLiveProActivity live = openEMyLive();
        assertTrue(live.isFinishing());
        // await returns null when the line does not come within its time, so this shows that no
        // stream start reached the box.
        assertNull(box.await(box.controlPort + " ScreenCap start", 1500));
    }

    @Test
    @Config(shadows = {ShadowJpegYuvImage.class, BusyCamera.class})
    public void eMyLiveSavesThePictureAfterAFailedCameraSwitch() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 1 is a front camera, so the switch has a target; setting busy later makes opening
        // it fail.
        ShadowCamera.addCameraInfo(1, front);
        EMyLiveProActivity live = openEMyLive();
        try {
            new File(EMyLiveProActivity.PICTURES_PATH).mkdirs(); // the device's Pictures folder
            SurfaceView preview = live.findViewById(R.id.cameraview);
            shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 640, 480);
            // One preview frame gives the screen a picture to save.
            shadowOf((Camera) field(live, "camera")).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
            BusyCamera.busy = true; // the front camera does not open: the switch leaves no camera
            live.findViewById(R.id.switchover).performClick();
            live.findViewById(R.id.image_save).performClick();
            MainScreen.idleUntil(() -> { // the saved picture's OpenImages goes out 50 ms after its auth
                // Each poll advances the main looper 50 ms, covering the delay named above.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return box.lines.stream().anyMatch(l -> l.startsWith(box.controlPort + " OpenImages"));
            });
            assertNotNull(box.await(box.controlPort + " OpenImages", 1000));
        } finally {
            live.finish();
        }
    }

    @Test
    public void eMyLivePausedAgainStopsWatchingOrientation() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // With an accelerometer present, the live screen has a sensor to register for, so the
        // empty-listener check below means something.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        EMyLiveProActivity live = openEMyLive();
        try {
            // the stream thread runs on, so the resume registers no Wi-Fi receiver for the second pause
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(live);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(live);
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(live);
            assertTrue(shadowOf(sensors).getListeners().isEmpty());
        } finally {
            live.finish();
        }
    }

    /** A microphone that hears a steady signal, and an AAC encoder that makes 3 bytes of each block. */
    public static void fakeSound() {
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> out.put(new byte[] {0x21, 0x10, 0x05})));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Every requested byte is filled with 1 and the full size is reported, so each
                // read returns a full buffer.
                Arrays.fill(data, offset, offset + size, (byte) 1);
                return size;
            }
        });
    }

    @Test
    public void eMyLiveVoiceSendsTheMicrophoneToTheBoxSpeaker() throws Exception {
        fakeSound();
        EMyLiveProActivity live = openEMyLive();
        try {
            live.findViewById(R.id.speaker).performClick();
            // Tapping the speaker button starts the voice stream; the box logs its first audio
            // packet on the speaker port.
            assertNotNull(box.await(box.speakerPort + " audio #1 10 bytes", 3000));
        } finally {
            live.finish();
        }
    }
}
