/*
 * Runs a camera-streaming screen: it opens a device camera, shows its preview, and sends the
 * latest preview frame as JPEG through a FrameSender whose packet callback writes UDP datagrams to
 * the app's host on port 48689. The preview callback stores each NV21 frame in previewFrame, and
 * StreamThread repeatedly compresses that frame and sends it, falling back to a bundled standby
 * JPEG when no frame exists. onResume opens a camera and calls startStreaming, which registers the
 * Wi-Fi receiver, starts a ScreenCapClient, optional audio, the UDP socket and the thread. A
 * capture request makes the thread save a rotated JPEG, post two messages to uiHandler that write
 * to the control socket and open the remote screen, then end. The camera, audio streamer,
 * screen-capture client, UDP socket and stream thread are static, so they outlive a single
 * activity instance; finish stops them and sends ScreenCap finish commands.
 */
package com.zalletia.emylive;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import audio.AudioStreamer;

import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.MainActivity;
import com.zalletia.belnenex.StoragePaths;
import com.zalletia.belnenex.UrlCodec;
import com.zalletia.belnenex.tvremote.RemoteMainActivity;
import com.zalletia.belnenex.tvremote.RemoteMainActivityV2;
import com.belnenex.client.pdp.R;

import screencap.ScreenCapClient;

import streaming.CloseListener;
import streaming.CommandSink;
import streaming.FrameSender;
import streaming.WifiStateReceiver;

import cast.CastClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class EMyLiveProActivity extends Activity implements View.OnClickListener, CloseListener, CommandSink, View.OnLongClickListener,
        View.OnTouchListener, SensorEventListener {

    /**
     * Static and shared with StreamThread; every path that releases the camera also sets this to
     * null, and code elsewhere treats null as "no camera open".
     */
    private static Camera camera;
    private boolean voiceOn;
    /**
     * Created by setVoiceEnabled or startStreaming only when null, and stopped and cleared by
     * finish, by setVoiceEnabled(false) and at the end of StreamThread.run.
     */
    private static AudioStreamer audioStreamer;
    private static ScreenCapClient screenCapClient;
    private boolean flashOn;
    private boolean orientationEnabled;
    private boolean frontCamera;
    /**
     * JPEG quality used by every encoding step here: getPreviewJpeg, captureBitmap and
     * bitmapToJpeg.
     */
    private int jpegQuality = 70;
    private android.net.wifi.WifiManager.WifiLock wifiLock;
    private double lastPinchDistance;
    private TextView zoomLabel;
    /**
     * The defaults only hold until configureCamera stores the chosen preview size; previewCallback
     * and the JPEG encoders use these as the frame dimensions, so they must match the size the
     * camera delivers.
     */
    private int previewWidth = 320;
    private int previewHeight = 240;
    private FrameSender frameSender = new FrameSender();
    /**
     * Passed with every frame to FrameSender.sendFrame; the packet callback always sends exactly
     * PACKET_SIZE bytes of each packet.
     */
    private byte[] frameBuffer = new byte[FrameSender.PACKET_SIZE];
    /**
     * True while no stream thread is active and a new one may be started; startStreaming clears it
     * when it starts a thread, and finish and the end of StreamThread.run set it again.
     */
    private volatile boolean streamPending = true;
    private static StreamThread streamThread;
    /**
     * Holds one of 0, 90, 180 or 270 once OrientationWatcher has reported, because
     * smoothOrientation snaps the sensor angle; StreamThread reads it for frame orientation and
     * capture rotation.
     */
    private int deviceRotation = 0;
    /**
     * Volatile because StreamThread reads it to look up CameraInfo for the orientation tag while
     * the UI thread changes it on a camera switch.
     */
    private volatile int cameraId = 0;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Static; startStreaming disconnects and closes the previous socket before making a new one,
     * and the packet callback sends through whichever socket is current.
     */
    private static DatagramSocket udpSocket;
    private InetAddress serverAddress;
    private ImageView speakerButton;
    private ImageView lightButton;
    private ImageView switchButton;
    private ImageView saveButton;
    private View bottomBar;
    private View rootView;
    /**
     * Latest preview frame, replaced on every preview callback and set to null when the surface is
     * destroyed; getPreviewJpeg returns null then and StreamThread sends the standby image.
     */
    private YuvImage previewFrame;
    private ContextApp app;
    private WifiStateReceiver wifiReceiver;
    /**
     * Created with capacity 10 in onCreate; StreamThread polls it with a 60 ms timeout and ignores
     * the value, so an entry only ends its wait early.
     */
    private BlockingQueue<Integer> commandQueue;
    private OrientationWatcher orientationListener;
    private ImageView returnButton;
    private final int retryCount = 3;
    /**
     * Set to 3 on a camera switch; StreamThread decrements it for each available frame and drops
     * the frame while the old value was positive, so the first three frames after a switch are not
     * sent.
     */
    private volatile int skipFrames = 0;
    /**
     * Set when the cast session ends; finish then skips the four ScreenCap finish commands.
     */
    private boolean exitRequested = false;
    
    /**
     * Runs on the main looper and receives the two messages StreamThread posts after saving a
     * capture; each message's obj is the saved file path.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper())
    {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                // Message 0 announces the capture on the control socket with the local port and
                // the fixed save name, then shows the path in a toast; it is sent 50 ms before
                // message 1.
                int localPort = app.getLocalPort();
                sendAuthRequest(localPort, "onelong");
                Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_SHORT).show();
                break;
            case 1:
                File imgFile = new File((String)msg.obj);
                String parentDir = imgFile.getParent();
                File[] files = new File(parentDir).listFiles();
                // The list holds only the new file, so the offset below is 0 and the remote side
                // is asked to open just this image.
                List<String> nameList = new ArrayList<String>();
                nameList.add(imgFile.getName());
                sendOpenImages(parentDir, nameList, nameList.size() - 1);
                // The remote screen is opened after the OpenImages chunks are written, as both run
                // on the main thread in this order.
                openRemoteActivity();
                break;
            }
        }
    };
    
    /**
     * Set in the constructor from external storage; captures on SDK below 30 go to its
     * belnenex_image folder, which bindViews creates.
     */
    private String storageRoot;
    
    /**
     * Evaluated once when the class loads; captures on SDK 30 and above are written here.
     */
    public static final String PICTURES_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();

    public EMyLiveProActivity() {
        storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    private SurfaceView previewView;

    /**
     * Writes one text request of the form "auth", then "<external storage path> <port>
     * <saveName>", then an empty line, each line ended by CRLF; with port 5000 and "onelong" the
     * second line ends in "5000 onelong". Returns silently with no control socket; write errors
     * are only printed.
     */
    private void sendAuthRequest(int localPort, String saveName) {
        Socket controlSocket = app.getSocket();
        if (null == controlSocket) {
            return;
        }
        try {
            String streamInfo = "auth\r\n" + Environment.getExternalStorageDirectory().getAbsolutePath() + " " + localPort + " " + saveName + "\r\n\r\n";
            controlSocket.getOutputStream().write(streamInfo.getBytes());
            app.getSocket().getOutputStream().flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag is cleared even without a camera, so the next configureCamera keeps the torch off.
     */
    private void turnOffTorch() {
        flashOn = false;
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode("off");
            try {
                camera.setParameters(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ties the camera to the preview surface: every size change reconfigures and restarts the
     * preview, and destruction releases the camera so it is reopened on the next resume.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            configureCamera(width, height);
            restartPreview();
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
            // Clearing the frame makes StreamThread send the standby image instead of a stale
            // frame.
            previewFrame = null;
        }

    };

    /**
     * Switches to the first front-facing camera that opens; the current camera is released first,
     * because only one camera can be open at a time. If Camera.open throws, the loop tries the
     * next front camera and camera stays null; with no front camera, nothing changes and
     * frontCamera stays false.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void switchToFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int numCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                if (camera != null) {
                    camera.stopPreview();
                    camera.setPreviewCallback(null);
                    camera.release();
                    camera = null;
                }
                try {
                    camera = Camera.open(i);
                    if (camera != null) {
                        maxZoom = queryMaxZoom();
                        zoomLabel.setText("\u00D7 " + (int) Math.round(zoomLevel));
                    }
                    cameraId = i;
                    // The arguments are passed through, but configureCamera picks the preview size
                    // itself.
                    configureCamera(previewWidth, previewHeight);
                    restartPreview();
                    frontCamera = true;
                    return;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Wraps each raw frame as an NV21 image using the current preview size; only the newest frame
     * is kept, older ones are simply dropped.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            previewFrame = new YuvImage(data, ImageFormat.NV21, previewWidth, previewHeight, null);
        }

    };

    /**
     * Returns the display rotation for the preview; the front branch also compensates for the
     * mirrored front image. Examples: a back camera mounted at 90 with screen 0 gives (90 - 0 +
     * 360) % 360 = 90; a front camera mounted at 270 with screen 0 gives 360 - 270 = 90.
     */
    static public int calcPreviewRotation(int screenOrientationDegrees, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + screenOrientationDegrees) % 360) % 360;
        } else {
            return (info.orientation - screenOrientationDegrees + 360) % 360;
        }
    }

    /**
     * Maps the display's Surface rotation constant to degrees; any value outside the four
     * constants yields 0.
     */
    public static int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
        case Surface.ROTATION_0:
            return 0;
        case Surface.ROTATION_90:
            return 90;
        case Surface.ROTATION_180:
            return 180;
        case Surface.ROTATION_270:
            return 270;
        }
        return 0;
    }

    /**
     * Sizes the buffer by available(), reads once and closes the stream; returns null if an
     * IOException occurs.
     */
    private byte[] readAll(InputStream input) {
        byte[] bytes = null;
        ByteArrayOutputStream baout = null;
        try {
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            baout = new ByteArrayOutputStream();
            baout.write(buffer);
            bytes = baout.toByteArray();
            baout.close();
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Marks focus as finished whether or not focusing succeeded; this releases the capture wait in
     * StreamThread and re-arms the motion-triggered refocus in onSensorChanged.
     */
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            focusDone = true;
        }
    };
    private final int initialZoom = 1;
    /**
     * Upper bound for the pinch zoom, set by queryMaxZoom when a camera opens; it is -1 when the
     * camera has no zoom support.
     */
    private int maxZoom = 1;
    private double scaleFactor = 1.0;
    private double zoomLevel = 1.0;
    /**
     * When true, the next two-finger move only records the finger distance with a factor of 1, so
     * the zoom does not jump from an old distance.
     */
    private boolean pinchStarted = true;
    /**
     * False while an autofocus started here has not yet called back; the capture path and the
     * sensor refocus both wait on it.
     */
    private boolean focusDone = true;

    /**
     * Returns the camera's highest zoom index, or -1 when zoom is unsupported; needs an open
     * camera.
     */
    private int queryMaxZoom() {
        Camera.Parameters params;
        params = camera.getParameters();
        if (!params.isZoomSupported()) {
            return -1;
        }
        return params.getMaxZoom();
    }

    /**
     * Picks a preview size in two passes. First, among sizes whose aspect ratio is within 0.05 of
     * the target's, it takes the height nearest the target; for 1280x720 (ratio 1.778), 1280x720
     * beats 1920x1080, and 640x480 (ratio 1.333) is skipped. If none qualifies, it takes the size
     * with the nearest pixel area. A null or empty list gives null.
     */
    private Size chooseOptimalSize(List<Size> sizes, int width, int height) {
        double targetRatio = (double) width / height;
        if (sizes == null)
            return null;
        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        int targetHeight = height;
        for (Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > 0.05)
                continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Size size : sizes) {
                if (Math.abs(size.height * size.width - width * height) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height * size.width - width * height);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Straight-line distance between pointers 0 and 1; callers ensure exactly two pointers are
     * down.
     */
    private double pinchDistance(MotionEvent event) {
        float x = Math.abs(event.getX(0) - event.getX(1));
        float y = Math.abs(event.getY(0) - event.getY(1));
        return Math.sqrt(x * x + y * y);
    }

    /**
     * Fallback used when Camera.open() gives no camera: opens the first front- or back-facing
     * camera that opens, ignoring failures. It leaves frontCamera unchanged and does not configure
     * the preview; surfaceChanged does that.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void openAnyCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int numCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT || info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    camera = Camera.open(i);
                    if (camera != null) {
                        maxZoom = queryMaxZoom();
                        zoomLabel.setText("\u00D7 " + (int) Math.round(zoomLevel));
                    }
                    cameraId = i;
                    return;
                } catch (RuntimeException e) {
                }
            }
        }
    }

    private SurfaceHolder previewHolder;

    /**
     * Must run after setContentView, since every view is looked up by id; it also adds the surface
     * callback that later configures and starts the camera.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void bindViews() {
        previewView = (SurfaceView) findViewById(R.id.cameraview);
        rootView = findViewById(R.id.root_view);
        previewView.setOnClickListener(this);
        previewView.setOnTouchListener(this);
        previewHolder = previewView.getHolder();
        previewHolder.addCallback(surfaceCallback);
        // Needed for camera preview on old platform versions; newer ones ignore this type.
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        zoomLabel = (TextView) findViewById(R.id.tv_camera_zoom);
        zoomLabel.setText("\u00D7 " + (int) Math.round(zoomLevel));
        speakerButton = (ImageView) findViewById(R.id.speaker);
        lightButton = (ImageView) findViewById(R.id.light);
        switchButton = (ImageView) findViewById(R.id.switchover);
        saveButton = (ImageView) findViewById(R.id.image_save);
        bottomBar = findViewById(R.id.bottom_bar);
        returnButton = (ImageView) findViewById(R.id.iv_return);
        returnButton.setOnClickListener(this);
        speakerButton.setOnClickListener(this);
        lightButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // Create the image folder when external storage is mounted, otherwise hide the save button
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File destDir = new File(storageRoot + "/belnenex_image");
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
        } else {
            saveButton.setVisibility(View.GONE);
        }

        // Turns on the orientation tag that StreamThread computes for each live frame.
        orientationEnabled = true;

        // The switch button only makes sense with at least two cameras.
        if (Camera.getNumberOfCameras() < 2) {
            switchButton.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the camera to the preview surface and applies the parameters. Nothing happens without
     * a camera and a surface. The width and height arguments are not used: the preview size is
     * always the supported size that chooseOptimalSize finds for 1280x720. The front camera also
     * gets exposure compensation 0 and continuous-picture focus, and the torch follows flashOn.
     * The chosen size is stored before adjustPreviewSize reads it.
     */
    private void configureCamera(int width, int height) {
        if (camera != null && previewHolder.getSurface() != null) {
            try {
                camera.setPreviewDisplay(previewHolder);
            } catch (Throwable t) {
                Log.e("EMyLiveActivity", "Exception in setPreviewDisplay()", t);
            }
            Camera.Parameters parameters = camera.getParameters();
            Size size = chooseOptimalSize(parameters.getSupportedPreviewSizes(), 1280, 720);
            previewWidth = size.width;
            previewHeight = size.height;
            parameters.setPreviewSize(previewWidth, previewHeight);
            if (frontCamera) {
                parameters.setExposureCompensation(0);
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            parameters.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            try {
                camera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
            adjustPreviewSize();
        }

    }

    /**
     * Opens the remote screen: V2 when the HD mirror flag is set. The extras tell it to start
     * mirroring and which screen sent it.
     */
    private void openRemoteActivity() {
        Intent intent=null;
        if (MainActivity.tvMirrorHd)
            intent = new Intent(this , RemoteMainActivityV2.class);
        else
            intent = new Intent(this , RemoteMainActivity.class);
        intent.putExtra("startMirror", true);
        intent.putExtra("result_pro", "EMyLiveProActivity");
        startActivity(intent);
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    /**
     * Rotates by the given degrees. The source bitmap is recycled whenever a new bitmap is
     * returned, so callers must use only the result.
     */
    public static Bitmap rotateBitmap(int orientation, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        Bitmap resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (resultBitmap != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return resultBitmap;
    }

    /**
     * Adds hysteresis to the orientation angle. The snapped value changes only when no value is
     * known yet or the angle moves at least 50 degrees (counting across 0) from the current one.
     * Examples: old 0, new 40 keeps 0; old 0, new 60 gives (60 + 45) / 90 * 90 = 90; old 0, new
     * 300 (30 away) keeps 0; old UNKNOWN, new 350 gives 360 % 360 = 0.
     */
    public static int smoothOrientation(int newOrientation, int oldOrientation) {
        boolean needsChange = (oldOrientation == OrientationEventListener.ORIENTATION_UNKNOWN);
        if (!needsChange) {
            int diff = Math.abs(newOrientation - oldOrientation);
            diff = Math.min(diff, 360 - diff);
            needsChange = diff >= 50;
        }
        if (needsChange) {
            return (newOrientation + 45) / 90 * 90 % 360;
        }
        return oldOrientation;

    }

    /**
     * Starts autofocus only in auto or macro mode. In any other mode no callback runs, so
     * focusDone stays as the caller left it.
     */
    private void triggerAutoFocus() {
        if (camera == null) {
            return;
        }
        String focusMode = camera.getParameters().getFocusMode();
        if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
            camera.autoFocus(autoFocusCallback);
        }
    }

    /**
     * Sets the preview display rotation from the current screen rotation and the open camera's
     * mounting.
     */
    private void updateDisplayOrientation() {
        if (camera != null) {
            int rotation = getDisplayRotation(this);
            int degrees = calcPreviewRotation(rotation, cameraId);
            camera.setDisplayOrientation(degrees);
        }
    }

    /**
     * Scales the preview view to fit inside rootView while keeping the preview's aspect ratio.
     * Example: with a 2000x1000 root and 1280x720 preview, 1280*1000 < 2000*720, so the height is
     * 1000 and the width is 1000/720*1280 = 1777. With a 1080x1920 root, the width is 1080 and the
     * height is 607. A root not yet laid out gives zero sizes.
     */
    private void adjustPreviewSize() {
        int adjWidth = 0;
        int adjHeight = 0;
        if (previewWidth * rootView.getHeight() < rootView.getWidth() * previewHeight) {
            adjWidth = (int) ((float) rootView.getHeight() / previewHeight * previewWidth);
            adjHeight = rootView.getHeight();
        } else {
            adjWidth = rootView.getWidth();
            adjHeight = (int) ((float) rootView.getWidth() / previewWidth * previewHeight);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(adjWidth, adjHeight);
        previewView.setLayoutParams(lp);
    }

    /**
     * Stores the choice, and starts or stops the static audio streamer to match it; startStreaming
     * also honours voiceOn when it restarts.
     */
    private void setVoiceEnabled(boolean enabled) {
        voiceOn = enabled;
        if (enabled) {
            if (audioStreamer == null) {
                audioStreamer = new AudioStreamer(this.app.getHost(), this.app.getSpeakerPort());
                audioStreamer.start();
            }
        } else {
            if (audioStreamer != null) {
                audioStreamer.stopStreaming();
                audioStreamer = null;
            }
        }
    }

    /**
     * Sets the flag first, so configureCamera turns the torch back on if the camera is
     * reconfigured later.
     */
    private void turnOnTorch() {
        flashOn = true;
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode("torch");
            try {
                camera.setParameters(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The value is a Camera zoom index. It silently does nothing without zoom support, and throws
     * for values outside 0..max; onTouch clamps before calling.
     */
    private void setZoom(int newZoom) {
        Camera.Parameters params = camera.getParameters();
        if (!params.isZoomSupported()) {
            return;
        }
        if (newZoom > params.getMaxZoom() || newZoom < 0) {
            throw new IllegalArgumentException();
        }
        params.setZoom(newZoom);
        camera.setParameters(params);
    }

    /**
     * Starts one streaming session, synchronized against overlapping starts. The steps run in this
     * order: register the Wi-Fi receiver, enqueue a wake-up command, replace the screen-capture
     * client and send its start request, and start audio if voice is on. The UDP socket and a new
     * thread are made only while streamPending is set, so a running thread is not duplicated.
     */
    private synchronized void startStreaming() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, intentFilter);
        enqueueCommand(0);
        if (screenCapClient != null) {
            screenCapClient.close();
        }
        screenCapClient = new ScreenCapClient(this, app);
        screenCapClient.send("ScreenCap\r\nstart\r\n\r\n".getBytes());
        if (voiceOn && audioStreamer == null) {
            audioStreamer = new AudioStreamer(this.app.getHost(), this.app.getSpeakerPort());
            audioStreamer.start();
        }
        if (streamPending) {
            if (udpSocket != null) {
                udpSocket.disconnect();
                udpSocket.close();
            }
            try {
                // A failure to create the socket or resolve the host is swallowed, leaving the old
                // or null value in place; the packet callback catches send errors.
                udpSocket = new DatagramSocket();
                udpSocket.setSendBufferSize(65536);
            } catch (SocketException e) {
            }
            try {
                serverAddress = InetAddress.getByName(this.app.getHost());
            } catch (UnknownHostException e) {
            }
            streamPending = false;
            streamThread = new StreamThread();
            streamThread.start();
        }
    }

    /**
     * Encodes and sends frames until stopped, and handles a pending capture, after which it stops
     * itself.
     */
    class StreamThread extends Thread {

        private String savedPath;
        volatile boolean stopRequested;

        /**
         * Only checked at the top of the loop, so the thread may still finish one poll (up to 60
         * ms), sleep and send before it exits.
         */
        void requestStop() {
            this.stopRequested = true;
        }

        /**
         * Paces the loop: it waits up to 60 ms on commandQueue, then, if 30 ms or less have passed
         * since the last frame began, sleeps so the gap is about 45 ms. Example: a command wakes
         * the poll after 10 ms, so it sleeps 35 ms. Without commands, the 60 ms timeout sets the
         * pace.
         */
        @SuppressWarnings("unused")
        public void run() {
            byte[] currentFrame = null;
            long frameIndex = 0;
            long lastWorkTime = System.currentTimeMillis();
            long startStreamTime = System.currentTimeMillis();
            do {
                if (stopRequested) {
                    break;
                }
                long nowTime = System.currentTimeMillis();
                try {
                    commandQueue.poll(60, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e1) {
                    break;
                }
                long pollTime = System.currentTimeMillis();
                long spendTime = System.currentTimeMillis() - lastWorkTime;
                long needSleepTime;
                if (spendTime <= 30) {
                    needSleepTime = 45 - spendTime;
                    try {
                        Thread.sleep(needSleepTime);
                    } catch (InterruptedException e) {
                    }
                }
                lastWorkTime = System.currentTimeMillis();
                currentFrame = getPreviewJpeg();
                if (currentFrame != null) {
                    if (System.currentTimeMillis() - startStreamTime >= 1000) {
                        startStreamTime = System.currentTimeMillis();
                    }
                    // The post-decrement drops a frame while the old value was above 0, yet
                    // frameIndex still advances, so the receiver sees a gap in the numbering.
                    if (skipFrames-- > 0) {
                        frameIndex++;
                        continue;
                    }

                    if (captureRequested) {
                        byte[] captureJpeg = null;
                        Bitmap bmp = null;
                        Bitmap resultBmp = null;
                        int loopIndex = 0;
                        // Waits up to 20 x 100 ms = 2 s for the autofocus started by the save
                        // button, then 50 ms more.
                        while (!focusDone && loopIndex++ < 20) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                            }
                        }
                        try {
                            Thread.sleep(50);
                        } catch (Exception e) {
                        }

                        // With no preview frame, the standby image is sent and captureRequested
                        // stays true, so the capture is retried on the next pass.
                        if (null == getPreviewJpeg()) {
                            captureJpeg = getStandbyFrame();
                            if (captureJpeg == null) {
                                continue;
                            }
                            frameSender.sendFrame(0, System.currentTimeMillis(), frameIndex++, 0, frameBuffer, captureJpeg);
                            continue;
                        }

                        // Stopping the preview first means no new callback replaces previewFrame
                        // while it is decoded into a bitmap. A failed camera switch leaves no
                        // camera but the last preview frame.
                        Camera liveCamera = camera;
                        if (liveCamera != null) {
                            liveCamera.stopPreview();
                        }
                        bmp = captureBitmap();
                        // After snapping, deviceRotation is 0, 90, 180 or 270. At 90 the image is
                        // turned 180; at 180 it is turned 90 (front) or 270 (back); at 270 the
                        // unrotated preview JPEG is used; at 0 it is turned 270 (front) or 90
                        // (back).
                        if (deviceRotation < 310 && deviceRotation > 50) {
                            if (deviceRotation > 50 && deviceRotation <= 140) {
                                resultBmp = rotateBitmap(180, bmp);
                                captureJpeg = bitmapToJpeg(resultBmp);
                            } else if (deviceRotation > 140 && deviceRotation <= 220) {
                                if (frontCamera) {
                                    resultBmp = rotateBitmap(90, bmp);
                                } else {
                                    resultBmp = rotateBitmap(270, bmp);
                                }
                                captureJpeg = bitmapToJpeg(resultBmp);
                            } else {
                                captureJpeg = getPreviewJpeg();
                            }
                        } else {
                            if (frontCamera) {
                                resultBmp = rotateBitmap(270, bmp);
                            } else {
                                resultBmp = rotateBitmap(90, bmp);
                            }
                            captureJpeg = bitmapToJpeg(resultBmp);
                        }

                        // Cleared before saving, so a failed write does not retry. The file name
                        // is "mylive-" plus the current time as yyyyMMdd_HHmmss, with ".jpg".
                        captureRequested = false;
                        try {
                            long dateTaken = System.currentTimeMillis();
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                            String name = "mylive-" + dateFormat.format(new Date(dateTaken));
                            if (Build.VERSION.SDK_INT >= 30) {
                                savedPath = PICTURES_PATH + "/" + name + ".jpg";
                            } else {
                                savedPath = storageRoot + "/belnenex_image/" + name + ".jpg";
                            }
                            try (FileOutputStream outStream = new FileOutputStream(savedPath)) {
                                outStream.write(captureJpeg);
                            }
                            // Message 1 is delayed 50 ms so the auth request from message 0
                            // reaches the control socket before the OpenImages chunks.
                            Message msg = uiHandler.obtainMessage(0, savedPath);
                            uiHandler.sendMessage(msg);
                            msg = uiHandler.obtainMessage(1, savedPath);
                            uiHandler.sendMessageDelayed(msg, 50);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        this.stopRequested = true;  // Step out
                    }

                    // The live frame is still sent on this pass, even when a capture has just set
                    // stopRequested.
                    long serialTime = System.currentTimeMillis();
                    int orientation = 0;
                    // Tags the frame with a rotation from the camera mounting and the device
                    // rotation. Example: a back camera mounted at 90 gives (270 - 0 + 360) % 360 =
                    // 270 at device rotation 0, and 180 at 90. A front camera mounted at 270 gives
                    // (0 + 90) % 360 = 90 at rotation 0.
                    if (orientationEnabled) {
                        Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
                        Camera.getCameraInfo(cameraId, info);
                        switch (info.orientation) {
                        case 0:
                            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                                orientation = (360 - deviceRotation) % 360;
                            else
                                orientation = deviceRotation % 360;
                            break;
                        case 90:
                            orientation = (270 - deviceRotation + 360) % 360;
                            break;
                        case 180:
                            orientation = deviceRotation % 360;
                            break;
                        case 270:
                            orientation = (deviceRotation + 90 + 360) % 360;
                            break;
                        }
                    }

                    frameSender.sendFrame(0, serialTime, frameIndex++, orientation, frameBuffer, currentFrame);

                } else {
                    // The standby image is read from resources on every pass and sent with
                    // orientation 0.
                    byte[] jpeg = getStandbyFrame();
                    if (jpeg == null) {
                        continue;
                    }
                    long serialTime = System.currentTimeMillis();
                    frameSender.sendFrame(0, serialTime, frameIndex++, 0, frameBuffer, jpeg);
                }

            } while (true);
            // Re-arms startStreaming for the next resume. The UDP socket is left open; the next
            // startStreaming closes it.
            streamPending = true;
            if (audioStreamer != null) {
                audioStreamer.stopStreaming();
                audioStreamer = null;
            }
        }

    }

    /**
     * Stops, re-attaches the frame callback and sets the display rotation before starting again;
     * it then requests autofocus, which only acts in auto or macro focus mode.
     */
    private void restartPreview() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(previewCallback);
            try {
                updateDisplayOrientation();
                camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        triggerAutoFocus();
    }

    /**
     * Set by the save button on the UI thread; cleared by StreamThread after a capture and by
     * onResume.
     */
    private volatile boolean captureRequested;

    /**
     * Turns the current NV21 frame into a Bitmap by encoding it as JPEG and decoding that; only an
     * IOException is caught, so previewFrame must be set.
     */
    public Bitmap captureBitmap() {
        ByteArrayOutputStream baout = new ByteArrayOutputStream();
        Rect rect = new Rect(0, 0, previewWidth, previewHeight);
        Bitmap bmp = null;
        try {
            previewFrame.compressToJpeg(rect, jpegQuality, baout);
            byte[] rawImage = baout.toByteArray();
            bmp = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
            baout.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * Encodes the current preview frame at jpegQuality; returns null when there is no frame or
     * encoding fails.
     */
    public byte[] getPreviewJpeg() {
        byte[] jpeg = null;
        if (previewFrame != null) {
            ByteArrayOutputStream baout = new ByteArrayOutputStream();
            Rect rect = new Rect(0, 0, previewWidth, previewHeight);
            try {
                previewFrame.compressToJpeg(rect, jpegQuality, baout);
                jpeg = baout.toByteArray();
                baout.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jpeg;
    }

    /**
     * Encodes a bitmap at jpegQuality; IOException yields null.
     */
    public byte[] bitmapToJpeg(Bitmap bmp) {
        ByteArrayOutputStream baout = new ByteArrayOutputStream();
        byte[] jpeg = null;
        try {
            bmp.compress(Bitmap.CompressFormat.JPEG, jpegQuality, baout);
            jpeg = baout.toByteArray();
            baout.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return jpeg;
    }

    /**
     * Opens the raw standby resource and returns its bytes, or null if reading fails.
     */
    public byte[] getStandbyFrame() {
        InputStream input = getResources().openRawResource(R.raw.emylive_standby);
        return readAll(input);
    }

    @Override
    public void onCloseRequested() {
        finish();
    }

    /**
     * offer does not block, so a command is dropped when 10 are already queued; the thread ignores
     * the value anyway.
     */
    @Override
    public void enqueueCommand(int cmd) {
        this.commandQueue.offer(Integer.valueOf(cmd));
    }

    /**
     * Tears down the session before the activity closes: stop the thread and audio, unregister the
     * receiver, release the Wi-Fi lock and the cast client. Unless the cast session ended, four
     * ScreenCap finish commands go 300 ms apart, which blocks the calling thread for about 900 ms.
     * streamPending is reset so a later start can create a new thread.
     */
    @Override
    public void finish() {
        streamPending = true;
        if (streamThread != null) {
            streamThread.requestStop();
        }
        if (audioStreamer != null) {
            audioStreamer.stopStreaming();
            audioStreamer = null;
        }
        try {
            // Throws when the receiver is not registered, for example after onPause already
            // removed it.
            unregisterReceiver(wifiReceiver);
        } catch (Exception e) {
        }
        try {
            wifiLock.release();
        } catch (Exception e) {
        }
        if (CastClient.getInstance() != null) {
            CastClient.getInstance().release();
        }
        if (!this.exitRequested) {
            sendScreenCapFinish();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            sendScreenCapFinish();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            sendScreenCapFinish();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            sendScreenCapFinish();
        }
        if (screenCapClient != null) {
            screenCapClient.close();
        }
        super.finish();
    }

    /**
     * Sends the text request "ScreenCap", "finish" and an empty line, CRLF-separated; nothing is
     * sent without a client.
     */
    private void sendScreenCapFinish() {
        if (screenCapClient == null) {
            return;
        }
        String finishCommand = "ScreenCap" + "\r\n" + "finish" + "\r\n" + "\r\n";
        screenCapClient.send(finishCommand.getBytes());
    }
    
    private static final int CHUNK_SIZE = 460;
    
    /**
     * Splits the OpenImages request into CHUNK_SIZE-character pieces, each sent with the header
     * "OpenImages", its index and the total, on CRLF lines. Example: a 1000-character command
     * gives total = 1000/460 + 1 = 3, with pieces [0,460), [460,920) and [920,1000). Each piece
     * but the last gets an extra blank line, while the last ends with the command's own
     * terminator. Without a control socket, nothing is sent.
     */
    private void sendOpenImages(String imgPath, List<String> picList, int offset) {
        Socket controlSocket = this.app.getSocket();
        if (null == controlSocket)
            return;
        
        try {
            String command = UrlCodec.encodePath(imgPath) + "\r\n"
                    + UrlCodec.encodePath(StoragePaths.externalStoragePath) + "\r\n"
                    + offset + "\r\n" + UrlCodec.encodePath(picList.toString())
                    + "\r\n" + "\r\n";
            
            // The command is sent in pieces of CHUNK_SIZE characters
            int total = command.length() / CHUNK_SIZE + 1;
            for (int i = 0; i < total; i++) {
                String chunk;
                if (i == total - 1) {
                    chunk = "OpenImages" + "\r\n" + i + "\r\n" + total + "\r\n"
                            + command.substring(i * CHUNK_SIZE, command.length());
                    controlSocket.getOutputStream().write(chunk.getBytes());
                    controlSocket.getOutputStream().flush();
                } else {
                    chunk = "OpenImages" + "\r\n" + i + "\r\n" + total + "\r\n"
                            + command.substring(i * CHUNK_SIZE, CHUNK_SIZE * (i + 1)) + "\r\n" + "\r\n";
                    controlSocket.getOutputStream().write(chunk.getBytes());
                    controlSocket.getOutputStream().flush();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Tap on the preview forces a one-off autofocus; other buttons return, toggle sound or torch,
     * switch camera or capture.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.cameraview:
            if (camera != null) {
                try {
                    Parameters params = camera.getParameters();
                    params.setFocusMode(Parameters.FOCUS_MODE_AUTO);
                    camera.setParameters(params);
                    camera.autoFocus(autoFocusCallback);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            break;
        // Opens the remote screen like openRemoteActivity but without the result_pro extra, then
        // ends this session through finish.
        case R.id.iv_return: {
            Intent intent=null;
            if (MainActivity.tvMirrorHd)
                intent = new Intent(this , RemoteMainActivityV2.class);
            else
                intent = new Intent(this , RemoteMainActivity.class);
            intent.putExtra("startMirror", true);
            startActivity(intent);
            overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
            this.finish();
        }
            break;
        case R.id.speaker:
            if (voiceOn) {
                setVoiceEnabled(false);
                speakerButton.setImageResource(R.drawable.voice_open);
            } else {
                setVoiceEnabled(true);
                speakerButton.setImageResource(R.drawable.voice_close);
            }
            break;
        case R.id.light:
            if (flashOn) {
                turnOffTorch();
            } else {
                turnOnTorch();
            }
            // The icon is the same for both torch states.
            lightButton.setImageResource(R.drawable.ic_flash);
            break;
        case R.id.switchover:
            // Drops the first frames after the switch, when the new camera may not yet deliver a
            // correct preview.
            skipFrames = 3;
            if (frontCamera) {
                frontCamera = false;
                if (camera != null) {
                    camera.stopPreview();
                    camera.setPreviewCallback(null);
                    camera.release();
                    camera = null;
                }
                try {
                    flashOn = false;
                    lightButton.setImageResource(R.drawable.ic_flash);
                    // Camera.open() opens the first back-facing camera; the torch is reset because
                    // the new camera starts with it off.
                    camera = Camera.open();
                    if (camera != null) {
                        maxZoom = queryMaxZoom();
                        zoomLabel.setText("\u00D7 " + (int) Math.round(zoomLevel));
                    }
                    cameraId = 0;
                    configureCamera(previewWidth, previewHeight);
                    restartPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                flashOn = false;
                lightButton.setImageResource(R.drawable.ic_flash);
                switchToFrontCamera();
            }
            break;
        case R.id.image_save:
            if (camera != null) {
                try {
                    Parameters params = camera.getParameters();
                    params.setFocusMode(Parameters.FOCUS_MODE_AUTO);
                    camera.setParameters(params);
                    // Cleared before autofocus so StreamThread waits up to 2 s for the callback
                    // before it captures.
                    focusDone = false;
                    camera.autoFocus(autoFocusCallback);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            captureRequested = true;
            break;
        }
    }

    /**
     * Builds the screen. The cast listener marks an exit driven by the cast session so finish
     * skips the ScreenCap finish commands. StrictMode allows everything because the main thread
     * writes to sockets in uiHandler and finish. The window feature is requested before
     * setContentView, as Android requires.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null != CastClient.getInstance()) {
            CastClient.getInstance().setSessionListener(new CastClient.SessionListener() {
                
                @Override
                public void onSessionEnded() {
                    EMyLiveProActivity.this.exitRequested = true;
                    EMyLiveProActivity.this.finish();
                }
            });
        }
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.ecamera_pro);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        app = (ContextApp) this.getApplication();

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The Wi-Fi lock is held for the whole session and released in finish.
        this.wifiLock = wifiManager.createWifiLock("wifi mylive");
        if (!this.wifiLock.isHeld()) {
            this.wifiLock.acquire();
        }

        commandQueue = new ArrayBlockingQueue<Integer>(10);
        wifiReceiver = new WifiStateReceiver(this);
        // Each packet produced by sendFrame is sent as one datagram of PACKET_SIZE bytes to the
        // resolved host on port 48689; a send error is only printed.
        this.frameSender.setPacketCallback(new FrameSender.PacketCallback() {

            @Override
            public void onPacket(byte[] data) {
                DatagramPacket packet = new DatagramPacket(data, FrameSender.PACKET_SIZE, serverAddress, 48689);
                try {
                    udpSocket.send(packet);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
        bindViews();
        // Created here, but it reports angles only between onResume's enable and onPause's
        // disable.
        orientationListener = new OrientationWatcher(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The menu key toggles the bottom bar between visible and invisible.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
            bottomBar.setVisibility(bottomBar.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
            break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Returns false, so a later click handler for the same view still runs.
     */
    @Override
    public boolean onLongClick(View view) {
        if (bottomBar.getVisibility() == View.INVISIBLE) {
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.INVISIBLE);
        }
        return false;
    }
    
    /**
     * Releases the camera so other apps can use it while this screen is hidden. previewFrame is
     * kept; surfaceDestroyed clears it. The stream thread keeps running.
     */
    @Override
    protected void onPause() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
        sensorManager.unregisterListener(this);
        try {
            // Throws when the receiver is not registered, e.g. a second pause while the stream
            // thread runs.
            unregisterReceiver(wifiReceiver);
        } catch (Exception e) {
        }
        if (this.orientationListener != null) {
            this.orientationListener.disable();
        }
        super.onPause();
    }

    /**
     * Reopens a camera: first Camera.open(), then openAnyCamera. Configuration and preview start
     * are left to surfaceChanged. Without any camera the activity finishes. The stream is
     * restarted only when no thread is active and the host is known.
     */
    @Override
    public void onResume() {
        super.onResume();

        this.captureRequested = false;
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        if (this.orientationListener != null) {
            this.orientationListener.enable();
        }
        try {
            if (camera == null) {
                camera = Camera.open();
                if (camera != null) {
                    maxZoom = queryMaxZoom();
                    zoomLabel.setText("\u00D7 " + (int) Math.round(zoomLevel));
                }
            }
        } catch (Exception e) {
        }
        try {
            if (camera == null) {
                openAnyCamera();
            }
        } catch (Exception e) {
        }
        try {
            if (camera != null) {
                camera.autoFocus(this.autoFocusCallback);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (camera == null) {
            streamPending = false;
            finish();
            return;
        }

        if (streamPending && this.app.getHost() != null) {
            // Any old thread is asked to stop before a new one starts, so two threads do not send
            // at once.
            if (streamThread != null) {
                streamThread.requestStop();
            }
            startStreaming();

        }
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Pinch zoom. Each two-finger move multiplies zoomLevel by the ratio of finger distances,
     * clamps it to [1, maxZoom] and applies the rounded value as the Camera zoom index. Example:
     * zoomLevel 2 with the distance going from 200 to 250 gives 2.5, which rounds to index 3.
     * Returns false so the click listener still sees taps.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            pinchStarted = true;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            if (event.getPointerCount() == 2) {
                lastPinchDistance = pinchDistance(event);
                pinchStarted = false;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (event.getPointerCount() == 2) {
                double pinchDistance = pinchDistance(event);
                scaleFactor = pinchDistance / lastPinchDistance;
                if (pinchStarted) {
                    scaleFactor = 1.0;
                    pinchStarted = false;
                }
                lastPinchDistance = pinchDistance;
                zoomLevel *= scaleFactor;
                if (zoomLevel > maxZoom) {
                    zoomLevel = maxZoom;
                } else if (zoomLevel < 1) {
                    zoomLevel = 1;
                }
                if (camera != null) {
                    setZoom((int) Math.round(zoomLevel));
                    zoomLabel.setText("\u00D7 " + (int) Math.round(zoomLevel));
                }
            }
            break;
        }
        return false;
    }

    /**
     * State for motion-triggered refocus: the time of the last processed sample and its three
     * acceleration values.
     */
    private long lastSensorTime = 0;
    private boolean hasLastSensor = false;
    private float lastAccelX = 0;
    private float lastAccelY = 0;
    private float lastAccelZ = 0;

    /**
     * Processes at most one accelerometer sample every 3 s. If any axis changed by more than 0.5
     * since the last processed sample and no autofocus is pending, it starts one refocus. Example:
     * x going from 0.1 to 0.8 gives 0.7 and triggers it. The first processed sample only sets the
     * baseline.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        long curTime = System.currentTimeMillis();
        if (curTime - lastSensorTime < 3000 || lastSensorTime == 0) {
            // The first event only starts the 3 s interval.
            if (lastSensorTime == 0) {
                lastSensorTime = curTime;
            }
            return;
        }
        lastSensorTime = curTime;
        float accelX = event.values[0];
        float accelY = event.values[1];
        float accelZ = event.values[2];
        if (!hasLastSensor) {
            hasLastSensor = true;
            lastAccelX = accelX;
            lastAccelY = accelY;
            lastAccelZ = accelZ;
        }
        float accelDifX = Math.abs(lastAccelX - accelX);
        float accelDifY = Math.abs(lastAccelY - accelY);
        float accelDifZ = Math.abs(lastAccelZ - accelZ);
        if (accelDifX > 0.5 && focusDone) {
            focusDone = false;
            triggerAutoFocus();
        }
        if (accelDifY > 0.5 && focusDone) {
            focusDone = false;
            triggerAutoFocus();
        }
        if (accelDifZ > 0.5 && focusDone) {
            focusDone = false;
            triggerAutoFocus();
        }
        lastAccelX = accelX;
        lastAccelY = accelY;
        lastAccelZ = accelZ;
    }

    /**
     * Feeds the raw device angle through smoothOrientation into deviceRotation and ignores unknown
     * readings, such as a device lying flat.
     */
    private class OrientationWatcher extends OrientationEventListener {
        public OrientationWatcher(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            if (orientation == ORIENTATION_UNKNOWN) {
                return;
            }
            deviceRotation = EMyLiveProActivity.smoothOrientation(orientation, deviceRotation);
        }
    }
}
