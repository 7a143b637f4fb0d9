/*
 * Runs a remote-control screen that forwards keys, touches, typed text, pen drawing and
 * accelerometer readings to a connected device, and can show that device's screen. Input goes out
 * through a static RemoteControlClient, while sensor events pass through a bounded queue to a
 * dedicated sender thread. Mirroring uses two threads that share the stopped flag: the receive
 * thread sends UDP screen requests and feeds packets to a GestureTracker, whose listener keeps
 * only the newest frame in frameQueue. The display thread decodes that frame and asks the
 * main-looper handler to show it. Numbered handler messages also drive periodic requests, capture
 * results, pen locking, model polling and the HD prompt. Streams start in onResume and stop in
 * onPause and finish.
 */
package com.zalletia.belnenex.tvremote;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cast.CastClient;
import com.zalletia.emylive.EMyLiveProActivity;
import com.zalletia.escreen.Paintview;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.FindDeviceActivity;
import com.zalletia.belnenex.ImageUtils;
import com.zalletia.belnenex.MainActivity;
import com.zalletia.belnenex.ProFileActivity;
import com.zalletia.belnenex.tvremote.widget.FadingTextView;
import com.zalletia.belnenex.tvremote.widget.KeyCodeButton;
import com.belnenex.client.pdp.R;
import com.belnenex.util.MsgPassService;
import compat.PermissionChecker;
import helper.PrefsHelper;
import logging.AppLogger;
import overlay.OverlayEvent;
import overlay.OverlayManager;
import belnenex.remote2.RemoteControlClient;
import socket.KeyboardSocketClient;
import socket.SocketCommandRequest;
import socket.SocketRequest;
import streaming.FrameSender;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements SensorEventListener for the accelerometer, KeyCodeListener for overlay key buttons
 * and OnClickListener for every panel button, so one onClick switch handles all the panel buttons.
 */
@SuppressLint("NewApi")
public class RemoteMainActivity extends Activity implements SensorEventListener,
        KeyCodeButton.KeyCodeListener, View.OnClickListener {
    /**
     * Read timeout in milliseconds for the control socket that onActivityResult opens after a
     * device is picked.
     */
    private static final int NetTimeout = 6500;

    /**
     * Gets the raw UDP payload of each packet whose first int is 1, and reports assembled frames
     * through the FrameListener set in onCreate.
     */
    private GestureTracker frameDecoder = new GestureTracker();

    /**
     * Set to false in onResume, and to true in onDestroy and when the HD dialog's positive button
     * is pressed.
     */
    Boolean destroyed = false;

    /**
     * Volatile because the main thread writes it while the receive and display threads poll it as
     * their loop condition.
     */
    private volatile boolean stopped;
    /**
     * Created in onCreate with capacity 2. The frame listener clears it before each offer, so it
     * holds at most one pending frame.
     */
    private BlockingQueue<ByteArrayOutputStream> frameQueue;
    private Thread receiveThread, displayThread;

    /**
     * 1000 / 10 = 100 ms between screen requests, which is ten per second. Both the receive loop
     * and handler message 2 use this interval.
     */
    private final long receiveIntervalMs = 1000 / 10;
    /**
     * Zero means no request has been sent yet, and the receive loop treats that as a request being
     * due.
     */
    private long lastRequestTime = 0;

    private long lastSentTime = 0;
    /**
     * Static, so the last frame's byte size outlives this instance.
     */
    private static long lastFrameSize = 0;

    /**
     * Set to true in onCreate. resumeStreams starts nothing while it is false.
     */
    private boolean readyToStream = true;

    /**
     * Written by the display thread after decoding, and read by handler message 0 on the main
     * thread.
     */
    private Bitmap currentFrame;
    private final Object lock = new Object();

    private Sensor accelerometer;
    private Sensor gyroscope;
    private SensorManager sensorManager;
    /**
     * Capacity 15. onSensorChanged drops the oldest event before adding when the queue is full.
     */
    private BlockingQueue<SensorEvent> sensorQueue;
    /**
     * Null means no sender thread is running. startSensorThread checks it, and pauseStreams and
     * the thread's own finally block clear it.
     */
    private volatile Thread sensorThread = null;
    private String deviceAddress = "";
    private Vibrator vibrator;
    /**
     * Created once by startReceiving and reused on later resumes. finish disconnects and closes
     * it.
     */
    private DatagramSocket udpSocket;
    /**
     * Counts failed receives since the last packet of type 1. At exactly 30 it posts message 259,
     * and higher counts do not post again.
     */
    private int errTime = 0;

    private ContextApp app;

    private RelativeLayout mainLayout;
    private ImageView backButton;
    private ImageView backButtonTwo;

    private Bundle extras;
    Toast toast = null;
    private Boolean configOpen;
    private ImageView controlIcon;

    /**
     * Static and replaced when onActivityResult reconnects. The static sendPointer and all the
     * touch listeners go through it.
     */
    private static RemoteControlClient controller;

    private ImageView tvideoButton;
    private ImageView timageButton;
    private ImageView closeButton;
    private ImageView tanButton;
    private ImageView captureButton;
    private ImageView penButton;
    private LinearLayout tanLayout;
    /**
     * Tracks whether tanLayout is open. btn_tan toggles it.
     */
    private Boolean tanOpen = false;
    /**
     * Toggled by btn_pen. It picks that button's icon and which branch the next press takes.
     */
    private Boolean touchPenMode = false;
    private String pendingPath = null;
    private Boolean optionEnabled = Boolean.TRUE;
    private Boolean optionState = optionEnabled;

    private ImageView fullTouchPadView;
    private ImageView touchPadArrow;
    private InputMethodManager inputMethodManager;
    private boolean keyboardShown;
    private FadingTextView inputText;

    private KeyboardSocketClient keyboardSocketListener;

    private String deviceName;
    private boolean startMirror;
    /**
     * Static so other classes can read it. It chooses the screen-request code, the key-event
     * command name and whether btn_screen is shown.
     */
    public static boolean isWdc;
    private View mirrorView;
    public Paintview paintView;
    private Dialog paintDialog;
    private Dialog confirmDialog;
    public ViewGroup.LayoutParams dialogParams;
    private LinearLayout rightPanel;
    private boolean proMode;

    private ImageButton sideButton1;
    private ImageButton sideButton2;
    private ImageButton sideButton3;
    private ImageButton sideButton4;

    /**
     * Set in onCreate and cleared in onDestroy. getInstance returns it.
     */
    public static RemoteMainActivity instance;
    private PanelClickListener clickListener;
    private PanelTouchListener touchListener;
    private WindowManager.LayoutParams floatParams;
    private static WindowManager windowManager;
    private OverlayManager floatingBall;
    private ProgressDialog progressDialog;

    /**
     * Makes handler message 13 show the HD dialog at most once per activity instance.
     */
    private boolean hdPrompted;
    private AlertDialog hdDialog;
    private static final String externalStoragePath = Environment
            .getExternalStorageDirectory()
            .getAbsolutePath();

    /**
     * Loads the captured image at path into a dialog. Share sends ACTION_SEND with a file Uri
     * through a chooser, and a failure to start it is only printed. The OK button just closes the
     * dialog.
     */
    private void showCaptureDialog(String path) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.capture_success);

        View content = View.inflate(this, R.layout.dialog_capture, null);
        ImageView captureImage = (ImageView) content.findViewById(R.id.iv_capture_image);

        Bitmap bitmap = ImageUtils.loadBitmap(path);
        captureImage.setImageBitmap(bitmap);

        builder.setView(content);

        builder.setPositiveButton(R.string.capture_share, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                try {
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.capture_share_title)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Passed to sendDraw by disablePen (modeOff) and enablePen (modeOn).
     */
    private static int modeOff = 0;
    private static int modeOn = 1;

    /**
     * Static, so it survives into the next activity instance and restorePaintMode reapplies it.
     * Values set here: 0 for touch, 1 for pen and 3 for pen locked by message 4. btn_pen also
     * tests for 2.
     */
    private static int toolMode = 0;

    /**
     * Remember the selected size and color options in the paint dialog, so selectOption can
     * deselect the previous one.
     */
    private int selectedSizeId = R.id.bsb_back_size_02;
    private int selectedColorId = R.id.bcb_back_color_11;

    /**
     * Reads the screen height once. It uses the static windowManager, which initViews sets during
     * onCreate before onResume builds this listener.
     */
    private class PanelClickListener implements View.OnClickListener {

        private int panelHeight = 0;

        public PanelClickListener() {
            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            panelHeight = dm.heightPixels;
        }

        /**
         * Hides the floating ball, shows the right panel and centers the ball vertically. With a
         * screen height of 1920 and a view 100 high, y = 960 - 50 = 910.
         */
        @Override
        public void onClick(View v) {
            floatingBall.hide();
            showControls(rightPanel);
            floatParams.y = panelHeight / 2 - v.getHeight() / 2;
            windowManager.updateViewLayout(v, floatParams);
        }
    }

    /**
     * Tells a tap from a drag on the floating ball by comparing where and when the press started
     * and ended. It returns true, so every event is consumed here.
     */
    class PanelTouchListener implements View.OnTouchListener {
        private float pressDistance, distanceFromBottom;
        private long releaseTime, pressTime;

        private int screenHeight = 0;
        private int moveCount = 0;

        public PanelTouchListener() {
            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            screenHeight = dm.heightPixels;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Measured from the bottom of the screen. With a height of 1920 and rawY 1000, the
            // distance is 920.
            distanceFromBottom = Math.abs(screenHeight - event.getRawY());
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    releaseTime = System.currentTimeMillis();
                    windowManager.updateViewLayout(view, floatParams);
                    // a short, nearly stationary press counts as a tap
                    if (Math.abs(distanceFromBottom - pressDistance) < 15 && (releaseTime - pressTime) < 200) {
                        floatingBall.hide();
                        showControls(rightPanel);
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    moveCount = 0;
                    pressTime = System.currentTimeMillis();
                    pressDistance = distanceFromBottom;
                    break;
                case MotionEvent.ACTION_MOVE:
                    moveCount++;
                    // The layout is updated only from the third move event onward, which keeps
                    // small jitter right after the press from repositioning the view.
                    if (moveCount > 2) {
                        windowManager.updateViewLayout(view, floatParams);
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * Reuses one Toast across calls, resetting its text and duration, so repeated taps do not
     * stack toasts.
     */
    public void showSplitWindowTip() {
        if (toast != null) {
            toast.setText(getString(R.string.split_window_tips));
            toast.setDuration(Toast.LENGTH_SHORT);
        } else {
            toast = Toast.makeText(this, getString(R.string.split_window_tips), Toast.LENGTH_SHORT);
        }
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Does nothing while paintOn is already true. Otherwise it shows and resets the paint view,
     * marks pen selected, sets toolMode 1 and tells the device to start drawing.
     */
    public void enablePen() {
        if (!paintOn) {
            paintView.setVisibility(View.VISIBLE);
            paintView.reset();
            paintOn = true;
            paintToolsView.findViewById(R.id.btn_pen).setSelected(true);
            paintToolsView.findViewById(R.id.btn_touch).setSelected(false);
            toolMode = 1;
            controller.sendDraw(modeOn);
        }
    }

    /**
     * Capture runs on a new thread because ImageUtils.capture is given the host. The main thread
     * gets the result as message 257 with the path, or message 258 when the path is empty.
     */
    public void captureScreen() {
        showProgress(R.string.capture_title, R.string.capture_message);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = ImageUtils.capture(app.getHost());
                if (TextUtils.isEmpty(path)) {
                    handler.sendEmptyMessage(258);
                } else {
                    Message msg = new Message();
                    msg.what = 257;
                    msg.obj = path;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    @Override
    public void onKeyCodePressed(OverlayEvent overlayEvent) {

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Enter is sent once a press, on its key-up. The input then loses focus; message 3 makes
        // it focusable again.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            controller.sendKeyEvent(KeyEvent.KEYCODE_ENTER);
            inputText.clearFocus();
            inputText.setFocusable(false);
            inputText.setFocusableInTouchMode(false);
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            inputMethodManager.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
        }
        // The super call still runs, so the Enter event reaches the focused view after it is sent.
        return super.dispatchKeyEvent(event);
    }

    /**
     * The null check guards overlay keys that arrive when no controller has been created yet.
     */
    @Override
    public void onKeyCodeClicked(OverlayEvent overlayEvent) {
        int keyCode = overlayEvent.getKeyCode();
        if (controller != null) {
            controller.sendKeyEvent(keyCode);
        }
    }

    /**
     * Shuts everything down before super.finish. executor and handler are used here, so finish
     * depends on onCreate having created the executor.
     */
    @Override
    public void finish() {
        closing = true;
        // Mouse disable is sent, then sent again after 100 ms.
        controller.sendMouseEnable(0);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        controller.sendMouseEnable(0);
        stopStreams();

        // Only a launch with ACTION_MAIN owns the app-wide connection and file, so only that path
        // clears them.
        if (getIntent().getAction() != null) {
            if (getIntent().getAction().equals(Intent.ACTION_MAIN)) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                app.setConnection(null, null, 0, true);
                app.setFile(null);
            }
        }
        if (vibrator != null) {
            vibrator.cancel();
        }

        if (udpSocket != null) {
            udpSocket.disconnect();
            udpSocket.close();
        }
        clearCacheFiles();
        // Messages 11 and 13 would otherwise fire after the activity is gone. Message 2 is removed
        // by stopStreams above.
        handler.removeMessages(11);
        handler.removeMessages(13);
        // Sent on the executor so the report does not run on the main thread. It pairs with
        // reportOp#1#1 sent from onCreate.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                controller.sendRaw("reportOp#1#0");
            }
        });
        super.finish();
    }

    /**
     * Interrupts the sensor sender and clears the field, so startSensorThread can start a new
     * thread on the next resume. It then unregisters both sensors, which also sends each
     * unregister command to the device.
     */
    void pauseStreams() {

        if (sensorThread != null) {
            sensorThread.interrupt();
            sensorThread = null;
        }
        registerSensor(Sensor.TYPE_ACCELEROMETER, false);
        registerSensor(Sensor.TYPE_GYROSCOPE, false);
    }

    /**
     * Outside mirroring, touch is sent in switch mode 0 with a 1.5 scale. Each RemoteTouchListener
     * keeps the controller passed here, which is why onActivityResult calls this again after
     * replacing the controller.
     */
    void initTouchViews() {
        Log.d("LXP", "initViewCmd....");
        if (!startMirror) {
            controller.setSwitchMode(0);
            controller.setScale(1.5f, 1.5f);
        }
        new RemoteTouchListener(true, findViewById(R.id.touch_pad), controller);
        new RemoteTouchListener(true, findViewById(R.id.slide_pad), controller);
        new RemoteTouchListener(true, findViewById(R.id.root_mirror_tv), controller)
                .setMotionListener(new RemoteTouchListener.MotionListener() {
                    @Override
                    public void onMotion(MotionEvent event) {
                        int width = mirrorView.getWidth();
                        int height = mirrorView.getHeight();
                        // Example: with width 1080 and height 600, dHeight is 600 * 1080 / 1080 =
                        // 600 and the offset is (600 - 600) / 2 = 0.
                        int dHeight = mirrorView.getHeight() * width / mirrorView.getWidth();
                        int screenOffset = (height - dHeight) / 2;
                        // Coordinates are rescaled to the mirror view's width and dHeight before
                        // each event is forwarded. Every pointer is shifted up by half the gap
                        // between the view height and dHeight.
                        controller.setScaleForSize(1.0f, 1.0f, width, dHeight);
                        event.offsetLocation(0, -screenOffset);
                    }
                });
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Request 20 is the device search started in onCreate. 30 with result 100 switches to the
     * file-cast layout. Any other combination only reaches the super call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 20 && resultCode == RESULT_OK) {

            // Falls back to port 2012 when the picker gives no port.
            int port = data.getIntExtra("devicePort", 2012);
            String ip = data.getStringExtra("deviceIp");

            // The old socket's streams and the socket are closed in separate try blocks, so one
            // failure does not skip the other closes.
            Socket socket = app.getSocket();
            if (socket != null) {
                try {
                    socket.getOutputStream().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    socket.getInputStream().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // With no IP the old socket stays closed and no new connection is made. The connect
            // runs on the main thread, which the permitAll thread policy from onCreate allows.
            if (!TextUtils.isEmpty(ip)) {
                try {
                    socket = new Socket();
                    // Waits at most 3000 ms to connect. After that, reads wait up to NetTimeout.
                    socket.connect(new InetSocketAddress(InetAddress.getByName(ip), port), 3000);
                    socket.setSoTimeout(NetTimeout);
                    app.setConnection(socket, ip, port, true);
                    // Touch listeners keep the controller they were built with, so they are
                    // rebuilt over the new client, the paint view's too.
                    controller = new RemoteControlClient(app);
                    initTouchViews();
                    initPaintView();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (SocketTimeoutException e) {
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 20 && resultCode == RESULT_CANCELED) {
            finish();
        } else if (requestCode == 30 && resultCode == 100) {
            mainLayout.setVisibility(View.INVISIBLE);
            backButtonTwo.setVisibility(View.VISIBLE);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    /**
     * One handler for every panel button. In pro mode, any button other than pen first closes the
     * paint dialog.
     */
    @Override
    public void onClick(View v) {
        if (proMode && v.getId() != R.id.btn_pen && paintDialog.isShowing()) {
            paintDialog.cancel();
        }
        View toolButton = null;
        switch (v.getId()) {
            // Leaves file casting and restores the main layout hidden by the request-30 result or
            // the result_video extra.
            case R.id.ic_back_two:
                controller.exitFileCast();
                backButtonTwo.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_home:
            case R.id.btn_home_pro:
                controller.sendKeyEvent(KeyEvent.KEYCODE_HOME);
                break;
            case R.id.btn_back:
            case R.id.btn_back_pro:
                controller.sendKeyEvent(KeyEvent.KEYCODE_BACK);
                break;
            case R.id.btn_exit_tv:
                finish();
                break;
            // When opening, the remote drawing is cleared first. On WDC hosts the saved
            // config_open flag blocks the panel and shows the tip instead. Otherwise
            // MainActivity.fileSharable decides.
            case R.id.btn_tan:
                if (!tanOpen) {
                    controller.sendClear(true);
                    if (isWdc) {
                        configOpen = PrefsHelper.getBoolean(
                                getApplicationContext(), "config_open", false);
                        if (!configOpen) {
                            tanLayout.setVisibility(View.VISIBLE);
                            tanOpen = true;
                        } else {
                            showSplitWindowTip();
                            tanOpen = false;
                            tanLayout.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        if (!MainActivity.fileSharable) {
                                showSplitWindowTip();
                                tanOpen = false;
                                tanLayout.setVisibility(View.INVISIBLE);
                            } else {
                                tanOpen = true;
                                tanLayout.setVisibility(View.VISIBLE);
                            }
                    }
                } else {
                    tanLayout.setVisibility(View.INVISIBLE);
                    tanOpen = false;
                }
                break;
            case R.id.tv_cancel:
                confirmDialog.dismiss();
                break;
            case R.id.tv_ok:
                finishWithResult();
                break;
            case R.id.ic_back:
            case R.id.ic_close:
                controller.exitFileCast();
                finish();
                break;
            // Ignored while the pen is locked (toolMode 3). Otherwise it toggles between touch (0)
            // and pen (1), keeping the pen, eraser and touch selection in step.
            case R.id.btn_touch:
                if (toolMode == 3) {
                    break;
                }
                if (toolMode != 0) {
                    disablePen();
                    v.setSelected(true);
                    paintToolsView.findViewById(R.id.btn_pen).setSelected(false);
                    paintToolsView.findViewById(R.id.btn_eraser).setSelected(false);
                    toolMode = 0;
                } else {
                    enablePen();
                    v.setSelected(false);
                    toolButton = paintToolsView.findViewById(R.id.btn_pen);
                    toolButton.setSelected(true);
                    toolMode = 1;
                }
                break;
            case R.id.btn_pen:
                // PDP models open the device's floating tool instead of switching the local pen.
                String model = MainActivity.connectedModel;
                if (model != null && model.contains("PDP")) {
                    controller.openFloatTool();
                    break;
                }
                // With toolMode 3 only the icon changes. touchPenMode and the saved "touch" flag
                // are left as they were.
                if (!touchPenMode) {
                    penButton.setBackgroundResource(R.drawable.ic_write);
                    if (toolMode == 3) {
                        break;
                    }
                    // From eraser mode, eraser is turned off locally and on the device. From touch
                    // mode, the pen is enabled.
                    if (toolMode == 2) {
                        paintView.setEraser(false);
                        controller.sendEraser(false);
                        toolButton = paintToolsView.findViewById(R.id.btn_eraser);
                        toolButton.setSelected(false);
                    } else if (toolMode == 0) {
                        enablePen();
                        toolButton = paintToolsView.findViewById(R.id.btn_touch);
                        toolButton.setSelected(false);
                    }
                    // The saved "touch" flag is the opposite of touchPenMode.
                    touchPenMode = Boolean.TRUE;
                    PrefsHelper.putBoolean(getApplicationContext(), "touch", false);
                    v.setSelected(true);
                    toolMode = 1;
                } else {
                    penButton.setBackgroundResource(R.drawable.btn_touch_white_n);
                    if (toolMode == 3) {
                        break;
                    }
                    if (toolMode != 0) {
                        disablePen();
                        v.setSelected(true);
                        paintToolsView.findViewById(R.id.btn_pen).setSelected(false);
                        paintToolsView.findViewById(R.id.btn_eraser).setSelected(false);
                        toolMode = 0;
                    } else {
                        enablePen();
                        v.setSelected(false);
                        paintToolsView.findViewById(R.id.btn_pen).setSelected(true);
                        toolMode = 1;
                    }
                    touchPenMode = Boolean.FALSE;
                    PrefsHelper.putBoolean(getApplicationContext(), "touch", true);
                }
                break;
            // Acts as clear-all. It wipes the local paint view and the device's drawing and stays
            // in pen mode. Message 6 then moves the selection back from eraser to pen.
            case R.id.btn_eraser:
                if (toolMode != 0) {
                    v.setSelected(true);
                    paintToolsView.findViewById(R.id.btn_pen).setSelected(false);
                    paintView.clear();
                    controller.sendClear(true);
                    toolMode = 1;
                    handler.sendEmptyMessage(6);
                }
                break;
            case R.id.btn_screen:
            {
                // On API 33 and above CAMERA is checked here, and a grant arriving under request
                // 1113 continues in onRequestPermissionsResult. Older versions delegate to
                // MainPermissions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (PermissionChecker.checkPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        connectAndOpenLive();
                    } else {
                        ActivityCompat.requestPermissions(RemoteMainActivity.this,
                                new String[]{Manifest.permission.CAMERA}, 1113);
                    }
                } else {
                    MainPermissions.requestCameraPermission(this);
                }
            }
            break;
            // Request codes 1111 (images) and 1112 (video) are matched in
            // onRequestPermissionsResult. openProFile ignores its resultCode, so only the type
            // string matters there.
            case R.id.timage:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (PermissionChecker.checkPermission(getApplicationContext(), Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                        openProFile("timage", RESULT_OK);
                    } else {
                        ActivityCompat.requestPermissions(RemoteMainActivity.this,
                                new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}, 1111);
                    }
                } else {
                    MainPermissions.runWithStoragePermission(this, "timage", RESULT_OK);
                }
                break;
            case R.id.tvideo:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (PermissionChecker.checkPermission(getApplicationContext(), Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED) {
                        openProFile("tvideo", RESULT_OK);
                    } else {
                        ActivityCompat.requestPermissions(RemoteMainActivity.this,
                                new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES}, 1112);
                    }
                } else {
                    MainPermissions.runWithStoragePermission(this, "tvideo", 30);
                }
                break;
            case R.id.btn_capture:
                // On API 33 and above capture starts directly. Below that, MainPermissions asks
                // for storage permission first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    captureScreen();
                } else {
                    MainPermissions.requestStoragePermission(this);
                }
                break;
            // Both buttons collapse the panel to the floating ball. PanelClickListener and
            // PanelTouchListener undo this.
            case R.id.btn_get_out:
            case R.id.btn_min:
                hideControls(rightPanel);
                floatingBall.show();
                break;
        }
    }

    /**
     * The order matters: views and touch listeners need the controller, and windowManager from
     * initViews is needed by the listeners built in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remotemain);
        instance = this;
        // Allows disk and network work on the main thread, which the blocking connect in
        // onActivityResult and the sleeps in finish run under.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Installs a VmPolicy built with no checks, replacing any VM policy set before.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // initViews later sets proMode to true, so the value read here does not outlast onCreate.
        loadProMode();
        app = (ContextApp) getApplication();
        isWdc = ContextApp.isWdc20Host(app.getHost());

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        readyToStream = true;


        frameQueue = new ArrayBlockingQueue<ByteArrayOutputStream>(2);
        View decorView = getWindow().peekDecorView();
        if (null != decorView) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
        }

        // Runs for each assembled frame and hands only completed new frames to the display thread.
        frameDecoder.setFrameListener(new GestureTracker.FrameListener() {
            @Override
            public void onFrame(int flag, ByteArrayOutputStream bos, boolean newFrame,
                          String ip) {
                if (!newFrame) {
                    return;
                }
                // writeTo copies the bytes, so the queued stream does not share storage with bos.
                ByteArrayOutputStream imageStream = new ByteArrayOutputStream(bos.size());
                try {
                    bos.writeTo(imageStream);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                lastFrameTime = System.currentTimeMillis();
                // The FPS window starts at the first frame after a reset. computeFps moves it on.
                if (fpsWindowStart == 0) {
                    fpsWindowStart = System.currentTimeMillis();
                }
                frameCount++;

                lastFrameSize = imageStream.size();

                // only the newest frame is kept for display
                frameQueue.clear();
                frameQueue.offer(imageStream);
                // Marks the request time that the latest frame answered.
                lastSentTime = lastRequestTime;

            }
        });

        // A launch with ACTION_MAIN has no device yet, so a device picker opens. Its result
        // arrives in onActivityResult under request 20.
        if (getIntent().getAction() != null) {
            if (getIntent().getAction().equals(Intent.ACTION_MAIN)) {
                Intent searchIntent = new Intent(
                        "com.zalletia.esharetvx.CONTROLPANE");
                searchIntent.setClass(this, FindDeviceActivity.class);
                startActivityForResult(searchIntent, 20);
            }
        }

        controller = new RemoteControlClient(app);
        fullTouchPadView = (ImageView) findViewById(R.id.full_touchPad_mouse);
        touchPadArrow = (ImageView) findViewById(R.id.touch_pad_arrow);

        // Mirroring switches to landscape, an unscaled mapping and switch mode 1. mirrorStarted
        // makes onResume start the stream threads.
        startMirror = getIntent().getBooleanExtra("startMirror", false);
        if (startMirror) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            controller.setScale(1f, 1f);
            controller.setSwitchMode(1);
            mirrorStarted = true;

            if (readyToStream) {
                findViewById(R.id.slide_pad_arrow).setVisibility(View.GONE);
            }
        }
        initViews();
        initAnimations();
        initTouchViews();

        deviceAddress = app.getHost();
        // The sensors may be null on devices without them. registerSensor skips a null sensor.
        sensorQueue = new ArrayBlockingQueue<SensorEvent>(15);
        sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputText = (FadingTextView) findViewById(R.id.pesudo_edittest);
        initTextWatcher();

        // Starts a keyboard socket client on port 12305 with an empty listener, and stops it in
        // onDestroy.
        keyboardSocketListener = new KeyboardSocketClient(12305, "keyBoardListenerSocket");
        keyboardSocketListener.setListener(new KeyboardSocketClient.Listener() {

        });
        keyboardSocketListener.start();
        mirrorView = findViewById(R.id.root_mirror_tv);
        mirrorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // a large height difference means the soft keyboard is shown
                int heightDiff = mirrorView.getRootView().getHeight() - mirrorView.getHeight();
                if (heightDiff > 100) {
                    keyboardShown = true;
                } else {
                    keyboardShown = false;
                }
            }
        });

        readDeviceName();
        // A cached pool, so report tasks run off the main thread.
        executor = Executors.newCachedThreadPool();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                controller.sendRaw("reportOp#1#1");
            }
        });

        Log.d("SHY", "RemoteMainActivity onCreate....");
        // Starts the PDP control-icon poll now and the HD prompt check after 200 ms.
        handler.sendEmptyMessage(11);
        handler.sendEmptyMessageDelayed(13, 200);
    }

    private ExecutorService executor;

    private void readDeviceName() {
        Intent intent = getIntent();
        deviceName = intent.getStringExtra("name_data");
    }

    /**
     * Paint events go to the device through the listener and also to paintView.onTouchEvent, so
     * the local stroke follows what is sent.
     */
    private void initPaintView() {
        paintView = (Paintview) findViewById(R.id.my_paint_view);
        paintDialog = new Dialog(this, R.style.Dialog);
        dialogParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        new RemoteTouchListener(true, paintView, controller).setMotionListener(new RemoteTouchListener.MotionListener() {
            @Override
            public void onMotion(MotionEvent event) {
                if (paintView != null) {
                    AppLogger.debug("paintView......");
                    paintView.onTouchEvent(event);
                }
            }
        });
    }

    /**
     * Sets the static windowManager and inflates the paint tools into the right panel. Every tool
     * button routes to onClick.
     */
    private void initViews() {
        windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        rightPanel = (LinearLayout) findViewById(R.id.ll_right_panel);
        proMode = true;
        initPaintView();
        paintToolsView = LayoutInflater.from(this).inflate(R.layout.paint_tools, null);
        rightPanel.addView(paintToolsView);

        closeButton = (ImageView) paintToolsView.findViewById(R.id.ic_close);
        closeButton.setOnClickListener(this);
        tanButton = (ImageView) paintToolsView.findViewById(R.id.btn_tan);
        tanButton.setOnClickListener(this);
        timageButton = (ImageView) paintToolsView.findViewById(R.id.timage);
        timageButton.setOnClickListener(this);
        tvideoButton = (ImageView) paintToolsView.findViewById(R.id.tvideo);
        tvideoButton.setOnClickListener(this);
        tanLayout = (LinearLayout) paintToolsView.findViewById(R.id.ll_tan);

        backButton = (ImageView) findViewById(R.id.ic_back);
        backButton.setOnClickListener(this);

        backButtonTwo = (ImageView) findViewById(R.id.ic_back_two);
        backButtonTwo.setOnClickListener(this);
        mainLayout = (RelativeLayout) findViewById(R.id.rl_all);
        controlIcon = (ImageView) findViewById(R.id.iv_control);

        paintToolsView.findViewById(R.id.btn_home_pro).setOnClickListener(this);
        paintToolsView.findViewById(R.id.btn_back_pro).setOnClickListener(this);
        paintToolsView.findViewById(R.id.btn_file).setOnClickListener(this);
        paintToolsView.findViewById(R.id.btn_touch).setOnClickListener(this);
        penButton = (ImageView) paintToolsView.findViewById(R.id.btn_pen);
        penButton.setOnClickListener(this);
        paintToolsView.findViewById(R.id.btn_eraser).setOnClickListener(this);
        // On WDC hosts btn_screen starts hidden. showControls makes it visible again when the
        // panel reopens.
        if (isWdc) {
            paintToolsView.findViewById(R.id.btn_screen).setVisibility(View.GONE);
        } else {
            paintToolsView.findViewById(R.id.btn_screen).setVisibility(View.VISIBLE);
        }
        paintToolsView.findViewById(R.id.btn_screen).setOnClickListener(this);
        paintToolsView.findViewById(R.id.btn_min).setOnClickListener(this);

        captureButton = (ImageView) paintToolsView.findViewById(R.id.btn_capture);
        captureButton.setOnClickListener(this);
    }

    private static View paintToolsView;

    // writes value as a big-endian 32-bit int
    static private void writeInt(byte[] b, int offset, int value) {
        b[offset] = (byte) ((value >> 24) & 0xFF);
        b[offset + 1] = (byte) ((value >> 16) & 0xFF);
        b[offset + 2] = (byte) ((value >> 8) & 0xFF);
        b[offset + 3] = (byte) (value & 0xFF);
    }

    /**
     * First int of each screen request, chosen by isWdc in sendScreenRequest.
     */
    private static final int MIRROR_REQUEST_OLD = 26;
    private static final int MIRROR_REQUEST_WDC20 = 1026;

    /**
     * FPS state is static. The frame listener updates the frame fields, sendScreenRequest counts
     * requests and computeFps resets them.
     */
    private static long lastFrameTime = 0;
    private static long fpsWindowStart = 0;
    private static long frameCount = 0;
    private static long fpsValue = 0;
    private static long requestCount = 0;

    /**
     * Returns 0 without resetting when there are no frames, no requests or a zero-length window.
     * Otherwise it returns frames * 100000 / elapsed ms, which is frames per second times 100.
     * Example: 25 frames over 1000 ms gives 2500.
     */
    private static int computeFps() {
        if (frameCount == 0 || requestCount == 0 || (lastFrameTime - fpsWindowStart) == 0) {
            return 0;
        }

        int fps = (int) ((frameCount * 100000) / (lastFrameTime - fpsWindowStart));
        frameCount = 0;
        requestCount = 0;
        // The next window starts at the last frame time, not the current time.
        fpsWindowStart = lastFrameTime;

        return fps;
    }

    /**
     * Deletes the two app-info cache files, skipping a file that does not exist.
     */
    private void clearCacheFiles() {
        String cacheDirPath = "/sdcard/.esharecache/";
        String dataFileName = "AppsInfoData";
        String ipFileName = "AppsInfoIp";
        File appFile = new File(cacheDirPath, dataFileName);
        File ipFile = new File(cacheDirPath, ipFileName);
        if (appFile.exists()) {
            appFile.delete();
        }
        if (ipFile.exists()) {
            ipFile.delete();
        }
    }

    /**
     * Runs on the main looper, so each case can touch views. The background threads communicate
     * with the UI only by posting these numbered messages.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Shows the bitmap last decoded by the display thread.
                case 0:
                    if (fullTouchPadView != null && currentFrame != null) {
                        fullTouchPadView.setImageBitmap(currentFrame);
                    }
                    break;
                case 1:
                    // Recomputes FPS and reposts itself every 1000 ms.
                    fpsValue = computeFps();
                    sendMessageDelayed(obtainMessage(1), 1000);
                    break;
                // Once started by the receive loop, this repeats every receiveIntervalMs until
                // stopStreams or onDestroy removes message 2. Each send runs on a new thread to
                // keep socket I/O off the main looper.
                case 2:
                    if (udpSocket != null) {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                sendScreenRequest(udpSocket);
                            }
                        }).start();

                        lastRequestTime = System.currentTimeMillis();
                    }
                    sendMessageDelayed(obtainMessage(2), receiveIntervalMs);
                    break;
                // Gives the hidden input back its focus and opens the keyboard only if the layout
                // listener does not already report it shown.
                case 3:
                    AppLogger.debug("should click....");
                    inputText.setFocusable(true);
                    inputText.setFocusableInTouchMode(true);
                    inputText.requestFocus();
                    inputText.requestFocusFromTouch();
                    if (!keyboardShown) {
                        inputMethodManager.showSoftInput(inputText, InputMethodManager.SHOW_IMPLICIT);
                    }
                    break;
                // The path from captureScreen is shown in a toast, then in the capture dialog.
                case 257:
                    dismissProgress();
                    Toast.makeText(RemoteMainActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    showCaptureDialog((String) msg.obj);
                    break;
                case 258:
                    dismissProgress();
                    Toast.makeText(RemoteMainActivity.this, R.string.capture_failed, Toast.LENGTH_SHORT).show();
                    break;
                // Posted by the receive loop after 30 failed receives in a row. With the 100 ms
                // socket timeout, that is about 3 seconds without frames.
                case 259:
                    finishWithResult();
                    break;
                // Locks the pen: toolMode 3 makes the touch and pen buttons ignore presses. The
                // paint view is hidden without sending a draw-off command.
                case 4:
                    paintToolsView.findViewById(R.id.btn_pen).setSelected(false);
                    paintToolsView.findViewById(R.id.btn_pen).setAlpha(0.5f);
                    paintToolsView.findViewById(R.id.btn_pen).setClickable(false);
                    paintToolsView.findViewById(R.id.btn_touch).setSelected(true);
                    toolMode = 3;
                    if (paintOn) {
                        paintView.setVisibility(View.GONE);
                        paintOn = false;
                    }
                    break;
                // Unlocks the pen, back to touch mode (0).
                case 5:
                    toolMode = 0;
                    paintToolsView.findViewById(R.id.btn_pen).setAlpha(1f);
                    paintToolsView.findViewById(R.id.btn_pen).setClickable(true);
                    break;
                case 6:
                    paintToolsView.findViewById(R.id.btn_eraser).setSelected(false);
                    paintToolsView.findViewById(R.id.btn_pen).setSelected(true);
                    break;
                // Polls every 200 ms while the model is PDP, showing the control icon only when
                // touch is unavailable. Any other or empty model ends the poll.
                case 11:
                    if (!TextUtils.isEmpty(MainActivity.deviceModel)) {
                        if (MainActivity.deviceModel.equals("PDP")) {
                            if (MainActivity.touchable) {
                                controlIcon.setVisibility(View.INVISIBLE);
                            } else {
                                controlIcon.setVisibility(View.VISIBLE);
                            }
                            handler.sendEmptyMessageDelayed(11, 200);
                        }
                    }
                    break;
                case 12:
                    controlIcon.setVisibility(View.VISIBLE);
                    break;
                // Shows the HD dialog once, when a PDP device reports HD mirroring.
                case 13:
                    {
                    Log.d("SHY", "\u5207\u6362\u5230\u9ad8\u6e05\u955c\u50cf\uff01\uff01\uff01");
                    if (!TextUtils.isEmpty(MainActivity.deviceModel)) {
                        if (MainActivity.deviceModel.equals("PDP")) {
                            if (MainActivity.tvMirrorHd && !hdPrompted) {
                                hdPrompted = true;
                                showHdDialog();
                            }
                        }
                    }
                }
                break;
            }
        }
    };

    private void loadProMode() {
        proMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("device_feature_pro", false);
    }

    private AnimationSet hideAnimation, showAnimation;

    /**
     * Hide fades out while sliding right by the view's own width. Show does the reverse. Fill
     * before and after keep the panel at each animation's end state.
     */
    private void initAnimations() {
        hideAnimation = new AnimationSet(false);
        showAnimation = new AnimationSet(false);
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        TranslateAnimation slideOut = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0
        );
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1.0f);
        TranslateAnimation slideIn = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0);


        hideAnimation.addAnimation(fadeOut);
        hideAnimation.addAnimation(slideOut);
        showAnimation.addAnimation(fadeIn);
        showAnimation.addAnimation(slideIn);
        hideAnimation.setDuration(50);
        showAnimation.setDuration(50);
        hideAnimation.setFillBefore(true);
        showAnimation.setFillBefore(true);
        hideAnimation.setFillAfter(true);
        showAnimation.setFillAfter(true);
    }


    /**
     * Static, so it uses the static controller and works without an instance.
     */
    public static void sendPointer(int color, int style) {
        controller.sendPenStyle(color, style);
    }

    /**
     * Sends the whole text after each edit, prefixed with its length before the edit, as mode 0.
     * Example: "ab" becoming "abc" sends "2 abc".
     */
    private void initTextWatcher() {
        inputText.addTextChangedListener(new TextWatcher() {
            int beforeChangeDeleteLength = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                beforeChangeDeleteLength = s.length();
                AppLogger.debug("before change,deletesurroundinglength== "
                        + beforeChangeDeleteLength);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                controller.sendContent(beforeChangeDeleteLength + " "
                        + s.toString(), 0);
            }
        });
        inputText
                .setInterceptor(new FadingTextView.InputInterceptor() {

                    // Text the view intercepts is sent as mode 1 with a 0 prefix. Returning false
                    // does not claim the text.
                    @Override
                    public boolean interceptText(CharSequence text) {
                        controller.sendContent("0 " + text.toString(), 1);
                        return false;
                    }

                    @Override
                    public boolean interceptKey(int keyCode, KeyEvent event) {
                        event.getAction();
                        return false;
                    }
                });
    }

    /**
     * Starts the slide-out animation, then hides every pro tool button and cancels an open paint
     * dialog. Outside pro mode the four side buttons are hidden instead.
     */
    private void hideControls(View panel) {
        panel.startAnimation(hideAnimation);

        if (proMode) {
            {
                if (paintDialog.isShowing()) {
                    paintDialog.cancel();
                }
                paintToolsView.findViewById(R.id.btn_home_pro).setVisibility(View.GONE);
                paintToolsView.findViewById(R.id.btn_back_pro).setVisibility(View.GONE);
                paintToolsView.findViewById(R.id.btn_file).setVisibility(View.GONE);
                paintToolsView.findViewById(R.id.btn_touch).setVisibility(View.GONE);
                paintToolsView.findViewById(R.id.btn_pen).setVisibility(View.GONE);
                paintToolsView.findViewById(R.id.btn_eraser).setVisibility(View.GONE);
                paintToolsView.findViewById(R.id.btn_screen).setVisibility(View.GONE);
                paintToolsView.findViewById(R.id.btn_min).setVisibility(View.GONE);
                if (captureButton != null) {
                    captureButton.setVisibility(View.GONE);
                }
            }
        } else {
            sideButton1.setVisibility(View.GONE);
            sideButton2.setVisibility(View.GONE);
            sideButton3.setVisibility(View.GONE);
            sideButton4.setVisibility(View.GONE);
        }
    }

    /**
     * Mirror of hideControls, making the same buttons visible.
     */
    private void showControls(View panel) {
        panel.startAnimation(showAnimation);

        if (proMode) {
            paintToolsView.findViewById(R.id.btn_home_pro).setVisibility(View.VISIBLE);
            paintToolsView.findViewById(R.id.btn_back_pro).setVisibility(View.VISIBLE);
            paintToolsView.findViewById(R.id.btn_file).setVisibility(View.VISIBLE);
            paintToolsView.findViewById(R.id.btn_touch).setVisibility(View.VISIBLE);
            paintToolsView.findViewById(R.id.btn_pen).setVisibility(View.VISIBLE);
            paintToolsView.findViewById(R.id.btn_eraser).setVisibility(View.VISIBLE);
            paintToolsView.findViewById(R.id.btn_screen).setVisibility(View.VISIBLE);
            paintToolsView.findViewById(R.id.btn_min).setVisibility(View.VISIBLE);
            if (captureButton != null) {
                captureButton.setVisibility(View.VISIBLE);
            }
        } else {
            sideButton1.setVisibility(View.VISIBLE);
            sideButton2.setVisibility(View.VISIBLE);
            sideButton3.setVisibility(View.VISIBLE);
            sideButton4.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        instance = null;
        if (keyboardSocketListener != null) {
            keyboardSocketListener.stop();
        }
        // Ends the periodic screen requests, the model poll (11) and a pending HD prompt (13), also
        // when the activity is destroyed without finish(). The static instance is cleared first
        // so getInstance no longer returns this activity.
        handler.removeMessages(2);
        handler.removeMessages(11);
        handler.removeMessages(13);
        destroyed = true;
        // The dialog is dismissed so it does not outlive the activity's window. Clearing the field
        // lets showHdDialog build it again.
        if (hdDialog != null) {
            hdDialog.dismiss();
        }
        hdDialog = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys go to the device through MsgPassService instead of changing local volume.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            sendKeyEvent(keyCode);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true for every key, so no key-up reaches the default handling. Back closes the
     * screen here instead.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            controller.sendKeyEvent(keyCode);
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return true;
    }

    /**
     * Stream threads run only while mirroring. Sensor sending always stops, and the floating ball
     * is removed until onResume attaches it again.
     */
    @Override
    protected void onPause() {
        if (mirrorStarted) {
            stopStreams();
        }
        pauseStreams();
        if (floatingBall != null) {
            floatingBall.remove();
        }
        super.onPause();
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // These codes come from onClick's API 33+ paths. Only the first entry of grantResults is
        // checked. Other codes go to MainPermissions.
        if (requestCode == 1111) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openProFile("timage", RESULT_OK);
            }
        } else if (requestCode == 1112) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openProFile("tvideo", RESULT_OK);
            }
        } else if (requestCode == 1113) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                connectAndOpenLive();
            }
        } else {
            MainPermissions.handlePermissionResult(this, requestCode, grantResults);
        }
    }

    /**
     * Stopping before resuming ends any stream threads still running, so new ones replace them.
     */
    @Override
    protected void onResume() {
        destroyed = false;

        if (mirrorStarted) {
            stopStreams();
            resumeStreams();
        }

        // The ball is attached again on each resume because onPause removes it. The listeners are
        // rebuilt so they read the current screen height.
        floatingBall = OverlayManager.getInstance();
        floatingBall.attach(this, proMode ? R.drawable.icon_arrow_left : R.drawable.out);
        floatParams = floatingBall.getLayoutParams();
        clickListener = new PanelClickListener();
        floatingBall.setOnClickListener(clickListener);
        if (proMode) {
            touchListener = new PanelTouchListener();
            floatingBall.setOnTouchListener(touchListener);
        }
        if (sideButton2 != null && sideButton2.getVisibility() == View.VISIBLE) {
            floatingBall.hide();
        }
        // Only the accelerometer is registered, on every resume. pauseStreams unregisters both
        // sensors.
        registerSensor(Sensor.TYPE_ACCELEROMETER, true);
        // Starts a sender only when none is running.
        startSensorThread();
        restorePaintMode();
        super.onResume();
        extras = getIntent().getExtras();
        // Launch extras switch close to back, or hide the main layout in favor of the file-cast
        // back button.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("result_ok")) {
                closeButton.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.VISIBLE);
            }
            if (getIntent().getExtras().containsKey("result_pro")) {
                closeButton.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.VISIBLE);
            }
            if (getIntent().getExtras().containsKey("result_video")) {
                mainLayout.setVisibility(View.INVISIBLE);
                backButtonTwo.setVisibility(View.VISIBLE);
            }
        }

        // Non-PDP models always start with the pen off.
        String model = MainActivity.connectedModel;
        if (model != null && model.contains("PDP")) {
            penButton.setBackgroundResource(R.drawable.ic_write);
        } else {
            penButton.setBackgroundResource(R.drawable.btn_touch_white_n);
            disablePen();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // drop the oldest event when the queue is full
            if (sensorQueue.size() >= 15) {
                sensorQueue.poll();
            }
            // Only accelerometer events are queued, even if the gyroscope is registered.
            sensorQueue.offer(event);
        }
    }

    /**
     * Registers or unregisters the sensor locally and tells the device over port 12305: 258 and
     * 259 for the accelerometer, 260 and 261 for the gyroscope. A missing sensor sends nothing.
     */
    void registerSensor(int type, boolean register) {
        Sensor sensor = null;
        SocketRequest request = null;
        switch (type) {
            case Sensor.TYPE_ACCELEROMETER:
                if (accelerometer != null) {
                    sensor = accelerometer;
                    if (register) {
                        request = new SocketCommandRequest(258);
                        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
                    } else {
                        request = new SocketCommandRequest(259);
                        sensorManager.unregisterListener(this, sensor);
                    }
                }
                break;
            case Sensor.TYPE_GYROSCOPE:
                if (gyroscope != null) {
                    sensor = gyroscope;
                    if (register) {
                        request = new SocketCommandRequest(260);
                        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
                    } else {
                        request = new SocketCommandRequest(261);
                        sensorManager.unregisterListener(this, sensor);
                    }
                }
                break;
        }
        if (request != null) {
            request.setHost(deviceAddress);
            request.setPort(12305);
            request.send();
        }
    }

    /**
     * After the cast connection succeeds, the pen is turned off and the live screen opens. In pro
     * mode, or with the windows feature flag, this screen also finishes.
     */
    public void connectAndOpenLive() {
        new CastClient(this).connect(app.getHost(), new CastClient.CastCallback() {
            @Override
            public void onConnected() {
                disablePen();
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean isWin = pref.getBoolean("device_feature_windows", false);
                if (proMode || isWin) {
                    startActivity(new Intent(getApplicationContext(), EMyLiveProActivity.class));
                    finish();
                } else {
                    startActivity(new Intent(getApplicationContext(), EMyLiveProActivity.class));
                }
                overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
                app.setFile(new File(externalStoragePath));
            }
        });
    }

    private boolean mirrorStarted;

    /**
     * Threads run only when readyToStream is set. stopped must be false before they start, or
     * their loops exit at once.
     */
    void resumeStreams() {
        if (!readyToStream) {
            return;
        }
        stopped = false;
        startReceiving();
        startDisplayThread();
    }

    /**
     * Sets stopped and removes message 2 before interrupting, so neither the loops nor the handler
     * send more requests.
     */
    void stopStreams() {
        stopped = true;
        handler.removeMessages(2);
        stopReceiveThread();
        stopDisplayThread();
    }

    /**
     * Opens the file screen for the given type and closes this one.
     */
    public void openProFile(String type, int resultCode) {
        Intent intentPro = new Intent(this, ProFileActivity.class);
        intentPro.putExtra("path", type);
        startActivity(intentPro);
        finish();
    }

    /**
     * Decoding runs here, off the main thread. take blocks until the frame listener offers a
     * frame.
     */
    private void startDisplayThread() {
        displayThread = new Thread(new Runnable() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.myTid(),
                        android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
                while (!stopped) {
                    ByteArrayOutputStream frameData;
                    try {
                        if (frameQueue.size() > 1) {
                            Log.d("displayThread", "mBitmapDataQueue.size() > 1, remove 1 jpg");
                        }
                        frameData = frameQueue.take();
                        byte[] data = frameData.toByteArray();
                        currentFrame = BitmapFactory.decodeByteArray(data, 0, data.length);
                        handler.sendEmptyMessage(0);
                    } catch (Exception e) {
                    }
                }
            }
        });
        displayThread.start();
    }

    private volatile boolean closing;

    /**
     * The socket is made once. The 100 ms receive timeout makes each receive return often enough
     * for the loop to see stopped. The receive buffer is set to double its default.
     */
    private void startReceiving() {
        if (udpSocket == null) {
            try {
                udpSocket = new DatagramSocket();
                udpSocket.setSoTimeout(100);
                udpSocket.setReceiveBufferSize((udpSocket.getReceiveBufferSize() * 2));
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        receiveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.myTid(),
                        android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
                if (udpSocket != null) {
                    // A first request goes out before receiving starts.
                    sendScreenRequest(udpSocket);
                    if (proMode) {
                        try {
                            udpSocket.setReceiveBufferSize(131072);
                        } catch (SocketException e) {
                            e.printStackTrace();
                        }
                    }
                    // One buffer of PACKET_SIZE bytes is reused for every packet.
                    byte[] data = new byte[FrameSender.PACKET_SIZE];
                    // once a packet has arrived, periodic requests are driven by the handler
                    boolean handlerRequesting = false;
                    while (!stopped) {
                        DatagramPacket packet = new DatagramPacket(data, FrameSender.PACKET_SIZE);
                        // Until the first packet arrives, this loop re-sends the request every
                        // receiveIntervalMs. After that, message 2 takes over.
                        if ((System.currentTimeMillis() - lastRequestTime >= receiveIntervalMs
                                || lastRequestTime == 0) && !handlerRequesting) {
                            sendScreenRequest(udpSocket);
                            lastRequestTime = System.currentTimeMillis();
                        }
                        try {
                            udpSocket.receive(packet);
                            // Only packets whose first big-endian int is 1 go to the decoder and
                            // reset the failure count. Other packets leave errTime unchanged.
                            if (GestureTracker.readInt(data, 0) == 1) {
                                frameDecoder.handlePacket(null, data);
                                errTime = 0;
                            } else {
                                Log.d("TvMirror", "unkown package");
                            }
                            if (!handlerRequesting && !handler.hasMessages(2)) {
                                handler.sendEmptyMessage(2);
                                handlerRequesting = true;
                            }
                        } catch (Exception e) {
                            // Each timeout counts as a failure. Example: 30 timeouts of 100 ms
                            // each post message 259 after about 3 seconds.
                            errTime++;
                            if (errTime == 30) {
                                handler.sendEmptyMessage(259);
                            }
                        }
                    }
                }
            }
        });
        receiveThread.start();
    }

    void startSensorThread() {
        // Does nothing while a sensor thread exists. pauseStreams, or the finally block below if the
        // thread ends on its own, clears the field so a later call can start a new one.
        if (sensorThread != null) {
            return;
        }
        sensorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits for each queued event until interrupted, and sends it as command 257
                    // to port 12305.
                    while (!Thread.currentThread().isInterrupted()) {
                        SensorEvent event = sensorQueue.take();
                        SocketCommandRequest request = new SocketCommandRequest(257);
                        request.setSensorEvent(event);
                        request.setHost(deviceAddress);
                        request.setPort(12305);
                        request.send();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The comparison keeps an older thread that ends late from clearing the field
                    // of a newer one.
                    if (sensorThread == Thread.currentThread()) {
                        sensorThread = null;
                    }
                }
            }
        });
        sensorThread.start();
    }

    /**
     * Sets stopped and interrupts. The receive loop exits at its next check, after the current
     * receive returns.
     */
    private void stopReceiveThread() {
        if (receiveThread != null) {
            stopped = true;
            receiveThread.interrupt();
        }
    }

    private void stopDisplayThread() {
        if (displayThread != null) {
            stopped = true;
            displayThread.interrupt();
        }
    }

    /**
     * Builds a 50-byte request: the code for isWdc at offset 0, zeros at 4 and 8, the command
     * length at 12, a zero at 16 and the command text from 20. "getScreenCap" has 12 bytes, so it
     * fills offsets 20 to 31 and the rest stays zero.
     */
    private void sendScreenRequest(DatagramSocket socket) {
        Log.d("LXP", "getImage....");
        byte[] command = "getScreenCap".getBytes();

        byte[] data = new byte[50];
        requestCount++;
        writeInt(data, 0, isWdc ? MIRROR_REQUEST_WDC20 : MIRROR_REQUEST_OLD);
        writeInt(data, 4, 0);
        writeInt(data, 8, 0);
        writeInt(data, 12, command.length);
        writeInt(data, 16, 0);
        System.arraycopy(command, 0, data, 20, command.length);

        DatagramPacket packet = null;
        try {
            // The host is resolved on each request and the packet goes to UDP port 48689. A send
            // failure is only printed.
            packet = new DatagramPacket(data, data.length,
                    InetAddress.getByName(app.getHost()),
                    48689);
            socket.send(packet);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static RemoteMainActivity getInstance() {
        return instance;
    }

    /**
     * True while the paint view is shown. enablePen and disablePen do their work only when it
     * changes.
     */
    public boolean paintOn = false;

    /**
     * Hides the paint view, selects touch, sets toolMode 0 and tells the device to stop drawing.
     * Nothing happens when the pen is already off.
     */
    public void disablePen() {
        if (paintOn) {
            paintView.setVisibility(View.GONE);
            paintOn = false;
            paintToolsView.findViewById(R.id.btn_pen).setSelected(false);
            paintToolsView.findViewById(R.id.btn_eraser).setSelected(false);
            paintToolsView.findViewById(R.id.btn_touch).setSelected(true);
            toolMode = 0;
            controller.sendDraw(modeOff);
        }
    }

    private Boolean hasSelected = false;


    public void sendKeyEvent(int keyCode) {
        // Example: KEYCODE_VOLUME_UP (24) on a non-WDC host gives "KEYEVENT\r\n24\r\n\r\n".
        String cmd = (isWdc ? "KEYEVENT_WDC20" : "KEYEVENT") + "\r\n" + keyCode + "\r\n\r\n";
        Intent intent = new Intent(this, MsgPassService.class);
        intent.putExtra("command", cmd);
        startService(intent);
    }

    public void sendMotionEvent(MotionEvent event) {
        controller.sendPaintMsg(event);
    }

    /**
     * Posts to the handler, so it can be called off the main thread. Enabling posts message 5 and
     * disabling posts message 4.
     */
    public void sendPenModeMessage(boolean enabled) {
        if (enabled) {
            handler.sendEmptyMessage(5);
        } else {
            handler.sendEmptyMessage(4);
        }
    }

    public void setPenColor(int color) {
        if (paintDialog != null) {
            paintDialog.cancel();
        }
        paintView.setPenColor(color);
    }

    public void setPenSize(int size) {
        if (paintDialog != null) {
            paintDialog.cancel();
        }
        if (paintView != null) {
            paintView.setPenSize(size);
        }
    }

    /**
     * Deselects the previous color or size option, remembers the new one and selects it. Nothing
     * happens without a paint dialog.
     */
    public void selectOption(int optionId, boolean isColor) {
        if (paintDialog != null && isColor) {
            paintDialog.findViewById(selectedColorId).setSelected(false);
            selectedColorId = optionId;
        } else if (paintDialog != null && !isColor) {
            paintDialog.findViewById(selectedSizeId).setSelected(false);
            selectedSizeId = optionId;
        } else {
            return;
        }
        paintDialog.findViewById(optionId).setSelected(true);
    }

    /**
     * Result code 3512 tells the caller this screen closed through this path, from tv_ok or from
     * repeated receive failures.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("data_return", "Hello MainActivity");
        setResult(3512, intent);
        finish();
    }

    /**
     * Updates the dialog already showing instead of opening a second one.
     */
    private void showProgress(int title, int message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setTitle(title);
            progressDialog.setMessage(getString(message));
        } else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(title);
            progressDialog.setMessage(getString(message));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * At most one HD dialog exists at a time. It cannot be cancelled, and its only button closes
     * this screen.
     */
    private void showHdDialog() {
        if (hdDialog != null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.tv_mirror_hd_show));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                destroyed = true;
                dialog.dismiss();
                finish();

            }
        });
        builder.setCancelable(false);
        hdDialog = builder.create();
        if (hdDialog != null) {
            hdDialog.show();
        }
    }

    /**
     * Reapplies the static toolMode in pro mode. For 0, paintOn is set true first so disablePen
     * runs fully and the device gets the draw-off command. toolMode 2 has no case.
     */
    private void restorePaintMode() {
        if (proMode) {
            switch (toolMode) {
                case 1:
                    enablePen();
                    paintToolsView.findViewById(R.id.btn_pen).setSelected(true);
                    paintToolsView.findViewById(R.id.btn_touch).setSelected(false);
                    break;
                case 3:
                    disablePen();
                    paintToolsView.findViewById(R.id.btn_pen).setSelected(false);
                    paintToolsView.findViewById(R.id.btn_touch).setSelected(true);
                    break;
                case 0:
                    paintOn = true;
                    disablePen();
                    paintToolsView.findViewById(R.id.btn_pen).setSelected(false);
                    paintToolsView.findViewById(R.id.btn_touch).setSelected(true);
                    break;
            }
            // A visible pen button means the panel is open, so the floating ball is hidden.
            if (paintToolsView.findViewById(R.id.btn_pen).getVisibility() == View.VISIBLE) {
                floatingBall.hide();
            }
        }
    }
}
