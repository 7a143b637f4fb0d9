/*
 * Runs a full-screen remote for a TV: it shows the TV's mirrored video in a SurfaceView and sends
 * the user's touches, pen strokes, keys, typed text and accelerometer state to the TV, mostly
 * through one static RemoteControlClient. onCreate wires the views, the touch listeners, the
 * keyboard socket and two once-a-second status polls. onResume and onPause register and release
 * the accelerometer, the network monitor and the floating overlay icon, and the surface callbacks
 * start and stop the video decoder and the TV mirror. The static inputMode holds the tool state (0
 * touch, 1 pen, 3 locked), which tool-panel clicks and handler messages change. Worker threads
 * report back through one main-looper Handler, and finish() ends the session in a fixed order.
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
import android.view.SurfaceHolder;
import android.view.SurfaceView;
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

import cast.CastClient;
import logging.AppLogger;
import mirror.NetworkMonitor;
import mirror.VideoDecoder;
import overlay.OverlayEvent;
import overlay.OverlayManager;
import compat.PermissionChecker;
import belnenex.remote2.RemoteControlClient;
import socket.KeyboardSocketClient;
import socket.SocketCommandRequest;
import socket.SocketRequest;
import helper.PrefsHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The activity is its own listener for overlay key codes, view clicks, sensor events, surface
 * lifecycle and network-monitor callbacks, so these all arrive on this one instance and share its
 * fields without any other object in between.
 */
@SuppressLint("NewApi")
public class RemoteMainActivityV2 extends Activity implements
        KeyCodeButton.KeyCodeListener, View.OnClickListener, SensorEventListener,
        SurfaceHolder.Callback, NetworkMonitor.NetworkMonitorListener {
    /**
     * The Application object cast to ContextApp. It holds the host address, the socket and the
     * current file. It is set in onCreate before isWdcDevice, deviceIp and every controller are
     * derived from it.
     */
    private ContextApp appContext;

    private LinearLayout rightPanel;
    /**
     * Static and set in initViews. Both panel listeners read the display size through it in their
     * constructors, so initViews must run before onResume builds them.
     */
    private static WindowManager windowManager;
    private WindowManager.LayoutParams panelLayoutParams;
    private LinearLayout tanLayout;
    private ImageView backIcon, backTwoIcon, timageButton, tvideoButton;
    private Bitmap mouseBitmap;
    // 视频镜像
    private View mirrorRootView;
    private RelativeLayout rootLayout;
    /**
     * Static, so the static sendPointer and every instance share one client. onCreate creates it,
     * and onActivityResult replaces it after a reconnect. Any listener built around the old client
     * has to be rebuilt when that happens.
     */
    private static RemoteControlClient mirrorController;

    private SurfaceView surfaceView;

    // touchPad, slidePad 箭头
    private ImageView fullTouchpadMouse;
    private ImageView touchPadArrow;
    /**
     * Reset to true in onCreate before the startMirror check. With mirroring on, that check hides
     * the slide-pad arrow.
     */
    private boolean slidePadArrowVisible = true;

    private ImageView closeButton, tanButton;
    private ImageView controlIcon, penButton;
    /**
     * Both sets are built by initAnimations and started by hideControls and showControls on the
     * right panel.
     */
    private AnimationSet hideAnimation, showAnimation;
    /**
     * Fetched as a singleton on each onResume and removed in onPause, so it is null only until the
     * first resume.
     */
    private OverlayManager overlayManager;
    // 输入模式
    private static int inputMode = 0;
    // 画笔
    public Paintview paintView;
    public ViewGroup.LayoutParams paintLayoutParams;
    /**
     * True while the paint view is visible. enablePen and disablePen act only when it differs from
     * the requested state, so repeated calls do not resend the draw mode.
     */
    public boolean paintMode;
    /**
     * Created in initPaintView. onClick cancels it for every button except the pen in pro mode.
     * setPenColor and setPenSize cancel it before applying a choice.
     */
    private Dialog paintDialog;

    private InputMethodManager inputMethodManager;
    private FadingTextView inputEditText;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor gyroscope;

    /**
     * Holds at most 15 accelerometer events, filled by onSensorChanged.
     */
    private BlockingQueue<SensorEvent> sensorEvents;
    /**
     * Empty until onCreate copies the host into it after initTouchViews. registerSensor sends its
     * sensor commands to this address.
     */
    private String deviceIp = "";

    /**
     * Read from the "startMirror" intent extra. When true, onCreate forces landscape and mirror
     * switch mode 1, and initTouchViews skips its 1.5 scale.
     */
    private boolean startMirror;
    /**
     * Set only when startMirror is true. It gates the stream pause and resume calls in onPause and
     * onResume.
     */
    private boolean mirrorStarted;
    private String dataName;
    private PanelDragListener panelDragListener;

    private Dialog exitDialog;
    /**
     * Updated by the global-layout listener in onCreate. MSG_USER_INPUT reads it so it does not
     * ask for the soft keyboard while it is already up.
     */
    private boolean keyboardVisible;
    private Vibrator vibrator;
    private PanelClickListener panelClickListener;
    private ImageButton sideButtonOne,sideButtonTwo,sideButtonThree,sideButtonFour;

    private ProgressDialog progressDialog;
    private AlertDialog hdDialog;
    /**
     * Set true when the HD prompt is confirmed and in onDestroy, and cleared again in onResume.
     */
    Boolean sessionEnded = false;
    private NetworkMonitor networkMonitor;
    /**
     * A cached thread pool made in onCreate. It sends the opening and closing "reportOp" strings
     * so those sends stay off the main thread.
     */
    private ExecutorService executor;
    private GestureTracker gestureTracker = new GestureTracker();

    private Thread pollThread = null;
    private Thread sendThread = null;
    /**
     * Volatile, so a thread other than the main one sees the value finish() sets as its first
     * step.
     */
    private volatile boolean finishing;

    /**
     * Bounded to two entries in onCreate.
     */
    private BlockingQueue<ByteArrayOutputStream> frameQueue;

    /**
     * Codes 0 to 6 drive local UI and tool state, 0x101 to 0x103 carry capture results and exit,
     * and the literal codes 11, 12 and 13 are the PDP status polls handled at the end of the
     * switch.
     */
    private static final int MSG_REFRESH_MOUSE = 0;
    private static final int MSG_FPS_SAMPLE = 1;
    private static final int MSG_TIMER_BACKUP = 2;
    private static final int MSG_USER_INPUT = 3;
    private static final int MSG_LOCK_PEN = 4;
    private static final int MSG_UNLOCK_PEN = 5;
    private static final int MSG_RESELECT_PEN = 6;
    private static final int MSG_NOTIFY_SUCCESS = 0x101;
    private static final int MSG_NOTIFY_FAIL = 0x102;
    private static final int MSG_EXIT_CAPTURE = 0x103;
    private final long pollIntervalMs = 100L;
    private long lastCaptureTime = 0L;
    private long pendingAction = 0L;
    private final Object lock = new Object();
    private Thread interruptibleThread = null;
    private Bundle intentExtras;
    private Boolean connectedFlag = true;
    private Boolean startFlag = connectedFlag;
    private Boolean readyFlag = false;
    private Boolean configOpen;
    /**
     * True while the ll_tan layout is shown. The btn_tan click flips it, and refuses to open when
     * the device does not allow it.
     */
    private Boolean tanOpen = false;
    private String captureFileName = null;
    private int eventCounter = 0;

    /**
     * Resource ids of the currently highlighted colour and size swatches in the paint dialog.
     * selectOption moves the highlight from the stored id to the new one and then stores the new
     * one.
     */
    private int penColorId = R.id.bcb_back_color_11;
    private int penSizeId = R.id.bsb_back_size_02;
    private static View toolsPanelView;
    /**
     * Static draw-mode values passed to sendDraw: disablePen sends touchModeValue (0) and
     * enablePen sends penModeValue (1).
     */
    private static int touchModeValue = 0;
    private static int penModeValue = 1;
    private ImageView captureButton;
    Toast toast = null;
    /**
     * Static and set in onCreate from the host address. It selects the alternate packet type in
     * sendScreenCapRequest, the "_WDC20" key prefix, the hidden screen button and the preference
     * check in btn_tan.
     */
    public static boolean isWdcDevice = false;
    /**
     * Makes the HD prompt appear at most once per instance, even though message 13 keeps polling
     * every second.
     */
    private boolean hdPromptShown;

    /**
     * Set in onCreate and cleared in onDestroy. Through getInstance, other classes reach the live
     * activity or get null.
     */
    public static RemoteMainActivityV2 instance = null;
    private boolean proMode;
    /**
     * Static counters for computeFps. requestCounter goes up once per screen-capture request.
     */
    private static long frameRate;
    private static long frameCounter;
    private static long lastSampleTime;
    private static long currentSampleTime;
    private static long requestCounter;
    private DatagramSocket udpSocket;
    /**
     * Toggled by the non-PDP pen button. It records whether the next press should turn the pen on
     * (false) or back to touch (true).
     */
    private Boolean penEnabled = false;

    // 键盘 socket 客户端
    private KeyboardSocketClient keyboardSocket;

    // 外部存储路径
    private static final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    /** 关闭进度对话框 */
    private void dismissProgress() {
        // Cancels and forgets the dialog only while it is showing. A dialog that exists but is
        // hidden keeps its reference, and showProgress then builds a new one in its place.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * Reads "device_feature_pro" from the default preferences, false when absent. initViews later
     * sets proMode to true.
     */
    private void loadPreferences() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        proMode = prefs.getBoolean("device_feature_pro", false);;

    }

    /** 删除 AppsInfoData和AppsInfoIp缓存数据 */
    private void deleteAppsInfoCache() {
        // Removes two cache files from a fixed directory if they exist. The boolean result of
        // delete is ignored, so a file that cannot be removed stays without any error.
        File infoDataFile = new File("/sdcard/.esharecache/", "AppsInfoData");
        File infoIpFile = new File("/sdcard/.esharecache/", "AppsInfoIp");

        if (infoDataFile.exists())
            infoDataFile.delete();
        if (infoIpFile.exists())
            infoIpFile.delete();
    }

    /** 发送截屏数据请求 */
    private void sendScreenCapRequest(DatagramSocket socket) {
        // Builds a fixed 50-byte datagram: five big-endian ints at offsets 0, 4, 8, 12 and 16
        // (type, three zeros around the command length), then the command bytes from offset 20.
        // "getScreenCap" is 12 bytes, so it fills offsets 20 to 31 and the rest stays zero.
        byte[] command = "getScreenCap".getBytes();
        byte[] data = new byte[50];
        requestCounter++;

        // The type field is 1026 for WDC hosts and 26 otherwise. writeInt stores 26 as 00 00 00 1A
        // and 1026 as 00 00 04 02.
        writeInt(data, 0, isWdcDevice ? 1026 : 26);
        writeInt(data, 4, 0);
        writeInt(data, 8, 0);
        writeInt(data, 12, command.length);
        writeInt(data, 16, 0);
        System.arraycopy(command, 0, data, 20, command.length);

        try {
            // The host is resolved on every call, and UDP port 48689 is fixed. Any IOException,
            // including a failed lookup, is only printed, so one request is dropped and the caller
            // never hears of it.
            socket.send(new DatagramPacket(data, 50, InetAddress.getByName(appContext.getHost()), 48689));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null before onCreate and after onDestroy, so callers must check it.
     */
    public static RemoteMainActivityV2 getInstance() {
        return instance;
    }

    /**
     * Builds the panel's hide set (fade out while sliding right by its own width) and its show set
     * (fade in while sliding in from one width to the right). Neither set shares its duration with
     * child animations because both are built with shareInterpolator false.
     */
    private void initAnimations() {
        hideAnimation = new AnimationSet(false);
        showAnimation = new AnimationSet(false);

        AlphaAnimation alphaAniFadeOut = new AlphaAnimation(1.0f, 0.0f);
        TranslateAnimation translateAniShowOut = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                1.0f, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0.0f);

        AlphaAnimation alphaAniFadeIn = new AlphaAnimation(0.0f, 1.0f);
        TranslateAnimation translateAniShowIn = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,
                0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);

        hideAnimation.addAnimation(alphaAniFadeOut);
        hideAnimation.addAnimation(translateAniShowOut);

        showAnimation.addAnimation(alphaAniFadeIn);
        showAnimation.addAnimation(translateAniShowIn);

        // Both sets last 50 ms, so the panel effectively snaps in and out.
        hideAnimation.setDuration(50);
        showAnimation.setDuration(50);

        hideAnimation.setFillBefore(true);
        showAnimation.setFillBefore(true);

        // fillAfter keeps the end transform when the animation ends, so a hidden panel stays faded
        // and shifted until the show animation runs.
        hideAnimation.setFillAfter(true);
        showAnimation.setFillAfter(true);
    }

    /**
     * dataName is null when the launch intent has no "name_data" extra.
     */
    private void readLaunchIntent() {
        Intent intent = getIntent();
        dataName = intent.getStringExtra("name_data");
    }

    /**
     * The paint view is looked up from the layout, and the dialog is created here once. Every
     * later pen call dereferences paintView, so this must run before any of them.
     */
    private void initPaintView() {
        paintView = (Paintview) findViewById(R.id.my_paint_view);
        paintDialog = new Dialog(this, R.style.Dialog);
        // 画笔布局
        paintLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Wraps the paint view in a RemoteTouchListener around the current controller. The motion
        // hook also hands each event to the paint view so the stroke is drawn locally.
        // onActivityResult calls this again after replacing the controller.
        new RemoteTouchListener(true, paintView, mirrorController).setMotionListener(new RemoteTouchListener.MotionListener() {
            @Override
            public void onMotion(MotionEvent event) {
                if(paintView != null) {
                    AppLogger.debug("RemoteMainActivityV2 paintView.........");
                    paintView.onTouchEvent(event);
                }
            }
        });
    }

    /**
     * Fills the view fields and attaches the tool-panel listeners. It must run after
     * mirrorController exists, because initPaintView uses it, and before onResume, which builds
     * panel listeners that read windowManager.
     */
    private void initViews() {
        windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        rightPanel = (LinearLayout) findViewById(R.id.ll_right_panel);

        proMode = true;
        // 初始画笔
        initPaintView();

        // The tool panel is inflated with no parent and then added to rightPanel. All later
        // tool-button lookups go through toolsPanelView, not the activity.
        toolsPanelView = LayoutInflater.from(this).inflate(R.layout.paint_tools, null);
        rightPanel.addView(toolsPanelView);

        closeButton = (ImageView) toolsPanelView.findViewById(R.id.ic_close);
        closeButton.setOnClickListener(this);
        tanButton = (ImageView) toolsPanelView.findViewById(R.id.btn_tan);
        tanButton.setOnClickListener(this);
        timageButton = (ImageView) toolsPanelView.findViewById(R.id.timage);
        timageButton.setOnClickListener(this);
        tvideoButton = (ImageView) toolsPanelView.findViewById(R.id.tvideo);
        tvideoButton.setOnClickListener(this);
        tanLayout = (LinearLayout) toolsPanelView.findViewById(R.id.ll_tan);

        backIcon = (ImageView) findViewById(R.id.ic_back);
        backIcon.setOnClickListener(this);
        backTwoIcon = (ImageView) findViewById(R.id.ic_back_two);
        backTwoIcon.setOnClickListener(this);
        rootLayout = (RelativeLayout) findViewById(R.id.rl_all);
        controlIcon = (ImageView) findViewById(R.id.iv_control);

        toolsPanelView.findViewById(R.id.btn_home_pro).setOnClickListener(this);
        toolsPanelView.findViewById(R.id.btn_back_pro).setOnClickListener(this);
        toolsPanelView.findViewById(R.id.btn_file).setOnClickListener(this);
        toolsPanelView.findViewById(R.id.btn_touch).setOnClickListener(this);
        penButton = (ImageView) toolsPanelView.findViewById(R.id.btn_pen);
        penButton.setOnClickListener(this);
        toolsPanelView.findViewById(R.id.btn_eraser).setOnClickListener(this);

        // The screen-share button is hidden for WDC hosts. Its click listener is still attached.
        if (!isWdcDevice) {
            toolsPanelView.findViewById(R.id.btn_screen).setVisibility(View.VISIBLE);
        } else {
            toolsPanelView.findViewById(R.id.btn_screen).setVisibility(View.GONE);
        }
        toolsPanelView.findViewById(R.id.btn_screen).setOnClickListener(this);
        toolsPanelView.findViewById(R.id.btn_min).setOnClickListener(this);
        captureButton = (ImageView) toolsPanelView.findViewById(R.id.btn_capture);
        captureButton.setOnClickListener(this);
    }

    /**
     * Writes value big-endian into four bytes starting at offset. The array must have at least
     * offset plus 4 bytes. Example: 0x01020304 becomes 01 02 03 04.
     */
    private static void writeInt(byte [] dst, int offset, int value) {
        dst [offset + 0] = (byte)(value >> 24 & 255);
        dst [offset + 1] = (byte)(value >> 16 & 255);
        dst [offset + 2] = (byte)(value >> 8 & 255);
        dst [offset + 3] = (byte)(value & 255);
    }

    /**
     * Mirrors the hidden text field to the TV. Each edit sends the length the text had before the
     * edit, then a space, then the whole new text, in mode 0.
     */
    private void initTextWatcher() {
        inputEditText.addTextChangedListener(new TextWatcher() {
            int lastLength = 0;

            public void afterTextChanged(Editable s) {
                // Example: with "ab" in the field, typing "c" records length 2 in
                // beforeTextChanged, and this sends "2 abc".
                mirrorController.sendContent(lastLength + " " + s.toString(), 0);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                lastLength = s.length();
                AppLogger.debug("before change,deletesurroundinglength== " + lastLength);
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Text the interceptor sees is sent in mode 1 with a leading "0", so the TV deletes
        // nothing before inserting it. Both hooks return false.
        inputEditText.setInterceptor(new FadingTextView.InputInterceptor() {
            @Override
            public boolean interceptKey(int keyCode, KeyEvent event) {
                event.getAction();
                return false;
            }

            @Override
            public boolean interceptText(CharSequence text) {
                // 第一位数字代表删除的字符数量
                mirrorController.sendContent("0" + " " + text.toString(), 1);
                return false;
            }
        });
    }

    /**
     * In pro mode it also closes the paint dialog and hides every tool button. Otherwise it hides
     * the four side buttons, which this code never assigns, so that branch relies on them being
     * set.
     */
    private void hideControls(View view) {
        view.startAnimation(hideAnimation);
        if (proMode) {
            if (paintDialog.isShowing())
                paintDialog.cancel();
            toolsPanelView.findViewById(R.id.btn_home_pro).setVisibility(View.GONE);
            toolsPanelView.findViewById(R.id.btn_back_pro).setVisibility(View.GONE);
            toolsPanelView.findViewById(R.id.btn_file).setVisibility(View.GONE);
            toolsPanelView.findViewById(R.id.btn_touch).setVisibility(View.GONE);

            toolsPanelView.findViewById(R.id.btn_pen).setVisibility(View.GONE);
            toolsPanelView.findViewById(R.id.btn_eraser).setVisibility(View.GONE);
            toolsPanelView.findViewById(R.id.btn_screen).setVisibility(View.GONE);
            toolsPanelView.findViewById(R.id.btn_min).setVisibility(View.GONE);
            if (captureButton != null)
                captureButton.setVisibility(View.GONE);
        } else {
            sideButtonOne.setVisibility(View.GONE);
            sideButtonTwo.setVisibility(View.GONE);
            sideButtonThree.setVisibility(View.GONE);
            sideButtonFour.setVisibility(View.GONE);
        }
    }

    /**
     * Reverse of hideControls. It does not reopen the paint dialog.
     */
    private void showControls(View view) {
        view.startAnimation(showAnimation);
        if (proMode) {
            toolsPanelView.findViewById(R.id.btn_home_pro).setVisibility(View.VISIBLE);
            toolsPanelView.findViewById(R.id.btn_back_pro).setVisibility(View.VISIBLE);
            toolsPanelView.findViewById(R.id.btn_file).setVisibility(View.VISIBLE);
            toolsPanelView.findViewById(R.id.btn_touch).setVisibility(View.VISIBLE);

            toolsPanelView.findViewById(R.id.btn_pen).setVisibility(View.VISIBLE);
            toolsPanelView.findViewById(R.id.btn_eraser).setVisibility(View.VISIBLE);
            toolsPanelView.findViewById(R.id.btn_screen).setVisibility(View.VISIBLE);
            toolsPanelView.findViewById(R.id.btn_min).setVisibility(View.VISIBLE);
            if (captureButton != null)
                captureButton.setVisibility(View.VISIBLE);
        } else {
            sideButtonOne.setVisibility(View.VISIBLE);
            sideButtonTwo.setVisibility(View.VISIBLE);
            sideButtonThree.setVisibility(View.VISIBLE);
            sideButtonFour.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static, so any class can set the pen colour and style on the shared controller without
     * holding the activity.
     */
    public static void sendPointer(int color, int style) {
        mirrorController.sendPenStyle(color, style);
    }

    /**
     * Shows the saved capture with a share button. Sharing sends an ACTION_SEND intent with a file
     * Uri through a chooser, and any exception from startActivity is only printed.
     */
    private void showCaptureDialog(final String path) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.capture_success);
        View capturePreview = View.inflate(this, R.layout.dialog_capture, null);
        ImageView captureImage = (ImageView) capturePreview.findViewById(R.id.iv_capture_image);
        captureImage.setImageBitmap(ImageUtils.loadBitmap(path));
        builder.setView(capturePreview);
        builder.setPositiveButton(R.string.capture_share, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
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
     * Builds the HD prompt once and keeps it in hdDialog, so later calls return early. It cannot
     * be cancelled, and its single Yes button ends the session. onDestroy dismisses it and clears
     * the field.
     */
    private void showHdDialog() {
        if (hdDialog != null)
            return;
        AlertDialog.Builder exitDialogBuilder = new AlertDialog.Builder(this);
        exitDialogBuilder.setMessage(getString(R.string.tv_mirror_hd_show));
        exitDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sessionEnded = true;
                dialog.dismiss();
                finish();
            }
        });

        exitDialogBuilder.setCancelable(false);
        hdDialog = exitDialogBuilder.create();
        if (hdDialog != null) {
            hdDialog.show();
        }
    }

    /**
     * Reuses a showing dialog by changing only its message, otherwise builds and shows a new one
     * that ignores outside taps. titleResId is not applied.
     */
    private void showProgress(int titleResId, int messageResId) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(getString(messageResId));
        } else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(messageResId));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    /** 返回结果并关闭界面 */
    private void finishWithResult() {
        Intent data = new Intent();
        data.putExtra("data_return", "Hello MainActivity");
        // Reports RESULT_CODE_MIRROR (3512) and a fixed "data_return" extra to the caller. Both
        // MSG_EXIT_CAPTURE and the tv_ok button reach this.
        setResult(RESULT_CODE_MIRROR, data);
        finish();
    }

    /**
     * Bound to the main looper, so worker threads post here and every case may touch views and
     * dialogs. Several cases repost themselves to act as timers until finish() or onDestroy
     * removes them.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Recomputes frameRate and reposts itself every 1000 ms, so once started it runs
                // once a second.
                case MSG_FPS_SAMPLE:
                    frameRate = computeFps();
                    uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_FPS_SAMPLE), 1000L);
                    break;

                case MSG_NOTIFY_FAIL:
                    dismissProgress();
                    Toast.makeText(RemoteMainActivityV2.this, R.string.capture_failed, Toast.LENGTH_SHORT).show();
                    break;

                case MSG_NOTIFY_SUCCESS:
                    dismissProgress();
                    Toast.makeText(RemoteMainActivityV2.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    // 显示截屏信息
                    showCaptureDialog((String) msg.obj);
                    break;

                case MSG_REFRESH_MOUSE:
                    // The mouse bitmap is applied only when both the view and the bitmap exist, so
                    // a message that arrives early does nothing.
                    if (fullTouchpadMouse != null && mouseBitmap != null) {
                        fullTouchpadMouse.setImageBitmap(mouseBitmap);
                    }
                    break;

                // Starts a new thread to send each capture request, which keeps the socket send
                // off the main looper, then reposts every 100 ms. It reposts even when udpSocket
                // is null, so the loop runs until onDestroy removes it.
                case MSG_TIMER_BACKUP:
                    if (udpSocket != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                sendScreenCapRequest(udpSocket);
                            }
                        }).start();

                        lastCaptureTime = System.currentTimeMillis();
                    }
                    uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_TIMER_BACKUP), 100);
                    break;

                case MSG_EXIT_CAPTURE:
                    finishWithResult();
                    break;

                case MSG_USER_INPUT:
                    AppLogger.debug("should click....");
                    // Makes the hidden field focusable again, since dispatchKeyEvent turned that
                    // off after Enter, then focuses it. The keyboard is shown only if the layout
                    // listener has not already seen it open.
                    inputEditText.setFocusable(true);
                    inputEditText.setFocusableInTouchMode(true);
                    inputEditText.requestFocus();
                    inputEditText.requestFocusFromTouch();
                    if (!keyboardVisible) {
                        inputMethodManager.showSoftInput(inputEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                    break;

                // inputMode 3 locks pen and touch: the pen button is dimmed and made unclickable,
                // and the btn_pen and btn_touch handlers return early while it is 3.
                // MSG_UNLOCK_PEN undoes this by setting 0 and restoring the button.
                case MSG_LOCK_PEN:
                    toolsPanelView.findViewById(R.id.btn_pen).setSelected(false);
                    toolsPanelView.findViewById(R.id.btn_pen).setAlpha(0.5f);
                    toolsPanelView.findViewById(R.id.btn_pen).setClickable(false);
                    toolsPanelView.findViewById(R.id.btn_touch).setSelected(true);
                    inputMode = 3;
                    if (paintMode) {
                        paintView.setVisibility(View.GONE);
                        paintMode = false;
                    }
                    break;

                case MSG_RESELECT_PEN:
                    toolsPanelView.findViewById(R.id.btn_eraser).setSelected(false);
                    toolsPanelView.findViewById(R.id.btn_pen).setSelected(true);
                    break;

                case MSG_UNLOCK_PEN:
                    inputMode = 0;
                    toolsPanelView.findViewById(R.id.btn_pen).setAlpha(1.0f);
                    toolsPanelView.findViewById(R.id.btn_pen).setClickable(true);
                    break;

                // Polls once a second while the device model is exactly "PDP", showing the control
                // icon only while the TV is not touchable. For any other model it does not repost,
                // so the poll stops.
                case 11:
                    if (!TextUtils.isEmpty(MainActivity.deviceModel) && MainActivity.deviceModel.equals("PDP")) {
                        if (MainActivity.touchable) {
                            controlIcon.setVisibility(View.INVISIBLE);
                        } else {
                            controlIcon.setVisibility(View.VISIBLE);
                        }
                        uiHandler.sendEmptyMessageDelayed(11, 1 * 1000);
                    }
                    break;

                // Unconditionally shows the control icon. It does not repost.
                case 12:
                    controlIcon.setVisibility(View.VISIBLE);
                    break;

                // Polls once a second for PDP devices. The first time the TV reports no HD
                // mirroring, it shows the HD prompt, and hdPromptShown blocks any repeat.
                case 13:
                    Log.d("SHY", "\u5207\u6362\u5230\u975e\u9ad8\u6e05\u955c\u50cf\uff01\uff01\uff01");
                    if (!TextUtils.isEmpty(MainActivity.deviceModel) && MainActivity.deviceModel.equals("PDP")) {
                        if (!MainActivity.tvMirrorHd && !hdPromptShown) {
                            hdPromptShown = true;
                            showHdDialog();
                        }
                        uiHandler.sendEmptyMessageDelayed(13, 1 * 1000);
                    }
                    break;
            }
        }
    };

    /**
     * Returns 0 and keeps the counters when no frames or requests were counted or no time has
     * passed, which also prevents a division by zero. Otherwise it resets both counters and moves
     * the sample start forward, so each result covers only one interval.
     */
    private static int computeFps() {
        if (frameCounter == 0 || requestCounter == 0
                || (currentSampleTime - lastSampleTime == 0)) {
            return 0;
        } else {
            int fps = (int) ((frameCounter * 100000) / (currentSampleTime - lastSampleTime));
            frameCounter = 0;
            requestCounter = 0;
            lastSampleTime = currentSampleTime;
            return fps;
        }
    }

    /**
     * Turns the pen on only when it is off: it shows and resets the paint view, moves the
     * selection from touch to pen, sets inputMode to 1 and tells the TV to draw with penModeValue.
     */
    public void enablePen() {
        if (!paintMode) {
            paintView.setVisibility(View.VISIBLE);
            paintView.reset();
            paintMode = true;
            toolsPanelView.findViewById(R.id.btn_pen).setSelected(true);
            toolsPanelView.findViewById(R.id.btn_touch).setSelected(false);
            inputMode = 1;
            mirrorController.sendDraw(penModeValue);
        }
    }

    /**
     * The capture is saved on a worker thread. An empty or null path posts MSG_NOTIFY_FAIL, and a
     * path posts MSG_NOTIFY_SUCCESS with the path as obj.
     */
    public void captureScreen() {
        // The progress dialog shows before the worker starts. Both result messages dismiss it on
        // the main looper.
        showProgress(R.string.capture_title, R.string.capture_message);
        new Thread(new Runnable() {
            public void run() {
                String path = ImageUtils.capture(appContext.getHost());
                if (TextUtils.isEmpty(path)) {
                    uiHandler.sendEmptyMessage(MSG_NOTIFY_FAIL);
                } else {
                    Message msg = new Message();
                    msg.what = MSG_NOTIFY_SUCCESS;
                    msg.obj = path;
                    uiHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Interrupts the helper thread if one exists, then unregisters both sensors. registerSensor
     * also sends the matching stop command to the TV for each sensor the device has.
     */
    void stopSensorThread() {
        if (interruptibleThread != null)
            interruptibleThread.interrupt();
        registerSensor(Sensor.TYPE_ACCELEROMETER, false);
        registerSensor(Sensor.TYPE_GYROSCOPE, false);
    }

    /**
     * Binds the touch pad, slide pad and mirror view to the current controller. Outside mirror
     * mode the controller first gets switch mode 0 and a 1.5 scale. onActivityResult calls this
     * again after replacing the controller.
     */
    void initTouchViews() {
        if (!startMirror) {
            mirrorController.setSwitchMode(0);
            mirrorController.setScale(1.5f, 1.5f);
        }

        // touchpad
        new RemoteTouchListener(true, findViewById(R.id.touch_pad), mirrorController);

        // slidePad
        new RemoteTouchListener(true, findViewById(R.id.slide_pad), mirrorController);

        // main tv mirror
        new RemoteTouchListener(true, findViewById(R.id.root_mirror_tv), mirrorController).setMotionListener(new RemoteTouchListener.MotionListener() {
            // Runs for each touch on the mirror view, before the event is forwarded. It shifts
            // every pointer up by heightOffset, once, and resizes the controller's scale to the
            // view. The view must be laid out, because a zero width would divide by zero.
            @Override
            public void onMotion(MotionEvent event) {
                int reportedWidth = mirrorRootView.getWidth();
                int reportedHeight = mirrorRootView.getHeight();
                int actualHeight = (mirrorRootView.getHeight() * reportedWidth) / mirrorRootView.getWidth();
                int heightOffset = (reportedHeight - actualHeight) / 2;
                mirrorController.setScaleForSize(1.0f, 1.0f, reportedWidth, actualHeight);
                event.offsetLocation(0, -heightOffset);
            }
        });
    }

    /**
     * Only closes the progress dialog. Unlike onClose, the activity stays open.
     */
    @Override
    public void onCloseRequested() {
        dismissProgress();
    }

    /**
     * Turns the pen off only when it is on: it hides the paint view, clears the pen and eraser
     * selection, selects touch, sets inputMode to 0 and tells the TV to use touchModeValue.
     */
    public void disablePen() {
        if (paintMode) {
            paintView.setVisibility(View.GONE);
            paintMode = false;
            toolsPanelView.findViewById(R.id.btn_pen).setSelected(false);
            toolsPanelView.findViewById(R.id.btn_eraser).setSelected(false);
            toolsPanelView.findViewById(R.id.btn_touch).setSelected(true);
            inputMode = 0;
            mirrorController.sendDraw(touchModeValue);
        }
    }

    /**
     * The toast uses the application context, so it can still show after finish() ends this
     * activity.
     */
    @Override
    public void onError() {
        Toast.makeText(getApplicationContext(), R.string.belnenex_exception_title, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Closes the progress dialog before finishing so it is not left attached to a finishing
     * window.
     */
    @Override
    public void onClose() {
        dismissProgress();
        finish();
    }

    /**
     * Presses are ignored; only onKeyCodeClicked forwards overlay keys.
     */
    @Override
    public void onKeyCodePressed(OverlayEvent event) {
    }

    /**
     * Builds "KEYEVENT\r\n<code>\r\n\r\n". Example: volume up (24) gives "KEYEVENT\r\n24\r\n\r\n".
     * WDC hosts get "KEYEVENT_WDC20" with the same fields.
     */
    public void sendKeyEvent(int keyCode) {
        // Unlike other key paths, this goes through MsgPassService rather than mirrorController.
        // onKeyDown uses it for the volume keys.
        String startKey = "KEYEVENT";
        String keyString = (isWdcDevice ? startKey + "_WDC20" : startKey) + "\r\n" + keyCode + "\r\n" + "\r\n";
        Intent service = new Intent(this, MsgPassService.class);
        service.putExtra("command", keyString);
        startService(service);
    }

    /**
     * Enter is forwarded to the TV once a press, on its key-up, then the field is made unfocusable
     * and the keyboard hidden. MSG_USER_INPUT reverses this. The event still goes to super
     * afterwards.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            mirrorController.sendKeyEvent(KeyEvent.KEYCODE_ENTER);
            inputEditText.clearFocus();
            inputEditText.setFocusable(false);
            inputEditText.setFocusableInTouchMode(false);
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Guards against a null controller, which the other send paths do not.
     */
    @Override
    public void onKeyCodeClicked(OverlayEvent event) {
        int key = event.getKeyCode();
        if (mirrorController != null)
            mirrorController.sendKeyEvent(key);
    }

    public void sendMotionEvent(MotionEvent event) {
        mirrorController.sendTouchEvent(event);
    }

    /**
     * Reuses one Toast so repeated taps update a single message instead of stacking new ones, and
     * centres it each time.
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
     * Posting to uiHandler makes the pen lock or unlock run on the main looper whichever thread
     * calls this. true unlocks and false locks.
     */
    public void sendPenModeMessage(boolean enabled) {
        if (enabled)
            uiHandler.sendEmptyMessage(MSG_UNLOCK_PEN);
        else
            uiHandler.sendEmptyMessage(MSG_LOCK_PEN);
    }

    /**
     * Tears the session down in order: flag, mouse off, a short wait, pause streams, clear the
     * connection when launched as the main entry, stop vibration and UDP, report the close on the
     * executor, delete cache, stop the polls, then super.finish().
     */
    @Override
    public void finish() {
        finishing = true;
        mirrorController.sendMouseEnable(0);

        try {
            // Blocks the calling thread, usually the main one, for 100 ms after the mouse-off
            // command and before the streams pause.
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        pauseStreams();

        // Only a session launched with ACTION_MAIN, which picked its own device through
        // FindDeviceActivity, clears the shared connection and file in appContext.
        if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            try {
                Thread.sleep(30L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            appContext.setConnection(null, null, 0, true);
            appContext.setFile(null);
        }

        if (vibrator != null)
            vibrator.cancel();
        // udpSocket is disconnected and closed only when set. The capture timer checks for null,
        // not for a closed socket.
        if (udpSocket != null) {
            udpSocket.disconnect();
            udpSocket.close();
        }

        // Runs on the executor because finish() usually runs on the main thread. It matches the
        // "reportOp#1#1" that onCreate sends.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                mirrorController.sendRaw("reportOp#1#0");
            }
        });

        deleteAppsInfoCache();

        // Stops the PDP polls so they do not touch views after the activity ends.
        uiHandler.removeMessages(11);
        uiHandler.removeMessages(13);
        super.finish();
    }

    /**
     * Closes the paint dialog first. Unlike setPenSize, it does not check paintView for null.
     */
    public void setPenColor(int colorValue) {
        if (paintDialog != null)
            paintDialog.cancel();
        paintView.setPenColor(colorValue);
    }

    public void setPenSize(int sizeValue) {
        if (paintDialog != null)
            paintDialog.cancel();
        if (paintView != null)
            paintView.setPenSize(sizeValue);
    }

    /**
     * isColor selects which remembered id is swapped. Nothing happens when paintDialog is null.
     */
    public void selectOption(int resId, boolean isColor) {
        if (paintDialog != null && isColor) {
            paintDialog.findViewById(penColorId).setSelected(false);
            paintDialog.findViewById(resId).setSelected(true);
            penColorId = resId;
        } else if (paintDialog != null && !isColor) {
            paintDialog.findViewById(penSizeId).setSelected(false);
            paintDialog.findViewById(resId).setSelected(true);
            penSizeId = resId;
        }
    }

    /**
     * Registers or unregisters this listener for one sensor type and builds the matching TV
     * command: 258 and 259 start and stop the accelerometer, 260 and 261 the gyroscope. No command
     * is built for a type the device lacks or any other type.
     */
    void registerSensor(int type, boolean register) {
        SocketRequest command = null;
        switch (type) {
            case Sensor.TYPE_ACCELEROMETER:
                if (accelerometer != null) {
                    if (register) {
                        command = new SocketCommandRequest(258);
                        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
                    } else {
                        command = new SocketCommandRequest(259);
                        sensorManager.unregisterListener(this, accelerometer);
                    }
                }
                break;
            case Sensor.TYPE_GYROSCOPE:
                if (gyroscope != null) {
                    if (register) {
                        command = new SocketCommandRequest(260);
                        sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_GAME);
                    } else {
                        command = new SocketCommandRequest(261);
                        sensorManager.unregisterListener(this, gyroscope);
                    }
                }
                break;
        }

        // The command goes to deviceIp on port 12305, the same port the keyboard socket client
        // uses, and is sent only when a known sensor exists.
        if (command != null) {
            command.setHost(deviceIp);
            command.setPort(12305);
            command.send();
        }
    }

    /**
     * The pen is turned off before leaving. Without pro mode and without window support,
     * the live screen opens and this screen stays; otherwise the pro activity opens and this
     * screen finishes.
     */
    public void openEMyLive() {
        new CastClient(this).connect(appContext.getHost(), new CastClient.CastCallback() {

            @Override
            public void onConnected() {
                disablePen();
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext());
                boolean isSupportWindows = prefs.getBoolean("device_feature_windows", false);
                if (!proMode && !isSupportWindows) {
                    startActivity(new Intent(getApplicationContext(), EMyLiveProActivity.class));
                } else {
                    startActivity(new Intent(getApplicationContext(), EMyLiveProActivity.class));
                    finish();

                }
                overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
                appContext.setFile(new File(externalStoragePath));
            }
        });
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Handles three results: a connection chosen in FindDeviceActivity (reconnect), a cancelled
     * connection choice (finish), and request code 30 with result 100, which hides the remote and
     * shows the second back button.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESULT_CODE_CONNECTION && resultCode == RESULT_OK) {
            // Port 2012 is used when the picker returns no "devicePort".
            int devicePort = data.getIntExtra("devicePort", 2012);
            String deviceIp = data.getStringExtra("deviceIp");

            Socket socket = appContext.getSocket();

            // Closes the old socket's output stream, input stream and socket each in its own try,
            // so one failure does not stop the rest.
            if (socket != null) {
                try {
                    socket.getOutputStream().close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    socket.getInputStream().close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    socket.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (!TextUtils.isEmpty(deviceIp)) {
                try {
                    socket = new Socket();
                    // Connects on the main thread with a 3000 ms connect timeout, then sets a 6500
                    // ms read timeout. The permissive StrictMode thread policy from onCreate keeps
                    // this from throwing.
                    socket.connect(new InetSocketAddress(InetAddress.getByName(deviceIp), devicePort), 3000);
                    socket.setSoTimeout(6500);
                    appContext.setConnection(socket, deviceIp, devicePort, true);
                    // The controller is replaced only after the socket is stored in appContext.
                    // initTouchViews and initPaintView then rebind the touch listeners to the new
                    // client.
                    mirrorController = new RemoteControlClient(appContext);
                    initTouchViews();
                    initPaintView();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (SocketTimeoutException e) {
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == RESULT_CODE_CONNECTION && resultCode == RESULT_CANCELED) {
            finish();
        } else if (requestCode == 30 && resultCode == 100) {
            rootLayout.setVisibility(View.INVISIBLE);
            backTwoIcon.setVisibility(View.VISIBLE);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * RESULT_CODE_MIRROR is a result code reported to this activity's caller.
     * RESULT_CODE_CONNECTION is a request code for the device picker.
     */
    private static final int RESULT_CODE_MIRROR = 3512;
    private static final int RESULT_CODE_CONNECTION = 20;

    @Override
    public void onClick(View v) {
        // In pro mode any tap other than the pen closes the paint dialog, so the colour and size
        // picker does not stay open over other actions.
        if (proMode) {
            if (v.getId() != R.id.btn_pen) {
                if (paintDialog.isShowing())
                    paintDialog.cancel();
            }
        }
        switch (v.getId()) {
            case R.id.btn_back:
            case R.id.btn_back_pro:
                // Sent to the TV rather than handled locally.
                mirrorController.sendKeyEvent(KeyEvent.KEYCODE_BACK);
                break;

            case R.id.btn_pen:
                // PDP models open the TV's own floating tool instead of drawing locally.
                String model = MainActivity.connectedModel;
                if (model != null && model.contains("PDP")) {
                    mirrorController.openFloatTool();
                } else {
                    // Pen off, touch mode: enablePen runs, penEnabled becomes true, the "touch"
                    // preference becomes false and inputMode becomes 1. inputMode 2 instead turns
                    // the eraser off locally and on the TV. The background changes even when
                    // locked (3), before the early return.
                    if (!penEnabled) {
                        penButton.setBackgroundResource(R.drawable.ic_write);
                        if (inputMode == 3)
                            return;
                        if (inputMode == 2) {
                            paintView.setEraser(false);
                            mirrorController.sendEraser(false);
                            View eraserButton = toolsPanelView.findViewById(R.id.btn_eraser);
                            eraserButton.setSelected(false);
                        } else if (inputMode == 0) {
                            enablePen();
                            View touchButton = toolsPanelView.findViewById(R.id.btn_touch);
                            touchButton.setSelected(false);
                        }
                        penEnabled = true;
                        PrefsHelper.putBoolean(getApplicationContext(), "touch", false);
                        v.setSelected(true);
                        inputMode = 1;
                    } else {
                        // Second press: with the pen on, this goes back to touch and inputMode 0;
                        // from touch it turns the pen on. Either way penEnabled becomes false and
                        // the "touch" preference becomes true.
                        penButton.setBackgroundResource(R.drawable.btn_touch_white_n);
                        if (inputMode == 3)
                            return;
                        if (inputMode != 0) {
                            disablePen();
                            v.setSelected(true);
                            toolsPanelView.findViewById(R.id.btn_pen).setSelected(false);
                            toolsPanelView.findViewById(R.id.btn_eraser).setSelected(false);
                            inputMode = 0;
                        } else {
                            enablePen();
                            v.setSelected(false);
                            toolsPanelView.findViewById(R.id.btn_pen).setSelected(true);
                            inputMode = 1;
                        }
                        penEnabled = false;
                        PrefsHelper.putBoolean(getApplicationContext(), "touch", true);
                    }
                }
                break;
            // Opening sends a clear first. WDC devices decide by the "config_open" preference,
            // others by MainActivity.fileSharable. When refused, the tip toast is shown
            // and tanOpen stays false.
            case R.id.btn_tan:
                if (!tanOpen) {
                    mirrorController.sendClear(true);
                    if (isWdcDevice) {
                        configOpen = PrefsHelper.getBoolean(getApplicationContext(),
                                "config_open", false);
                        if (!configOpen) {
                            tanLayout.setVisibility(View.VISIBLE);
                            tanOpen = true;
                        } else {
                            tanLayout.setVisibility(View.INVISIBLE);
                            tanOpen = false;
                            showSplitWindowTip();
                        }
                    } else {
                        if (MainActivity.fileSharable) {
                            tanOpen = true;
                            tanLayout.setVisibility(View.VISIBLE);
                        } else {
                            tanOpen = false;
                            tanLayout.setVisibility(View.INVISIBLE);
                            showSplitWindowTip();
                        }
                    }
                } else {
                    tanOpen = false;
                    tanLayout.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.btn_home:
            case R.id.btn_home_pro:
                mirrorController.sendKeyEvent(KeyEvent.KEYCODE_HOME);
                break;

            // Slides the tool panel out and shows the floating overlay icon. PanelClickListener
            // and PanelDragListener bring the panel back.
            case R.id.btn_get_out:
            case R.id.btn_min:
                hideControls(rightPanel);
                overlayManager.show();
                break;

            // Tells the TV to leave file casting before this screen finishes.
            case R.id.ic_back:
            case R.id.ic_close:
                mirrorController.exitFileCast();
                finish();
                break;

            case R.id.tv_cancel:
                exitDialog.dismiss();
                break;

            case R.id.tv_ok:
                finishWithResult();
                break;

            case R.id.btn_exit_tv:
                finish();
                break;

            // Undoes the "result_video" or code-30 state without finishing: it ends the file cast,
            // hides the second back button and shows the remote again.
            case R.id.ic_back_two:
                mirrorController.exitFileCast();
                backTwoIcon.setVisibility(View.GONE);
                rootLayout.setVisibility(View.VISIBLE);
                break;

            // On Android 13 and later it checks READ_MEDIA_IMAGES and otherwise requests both
            // media permissions with code 1111. Older versions go through MainPermissionsV2.
            case R.id.timage:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    int state = PermissionChecker.checkPermission(getApplicationContext(), Manifest.permission.READ_MEDIA_IMAGES);
                    if (state == PackageManager.PERMISSION_GRANTED) {
                        openProFile("timage", -1);
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}, 1111);
                    }
                } else {
                    MainPermissionsV2.runWithStoragePermission(this, "timage", -1);
                }
                break;

            case R.id.tvideo:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    int state = PermissionChecker.checkPermission(getApplicationContext(), Manifest.permission.READ_MEDIA_VIDEO);
                    if (state == PackageManager.PERMISSION_GRANTED) {
                        openProFile("tvideo", -1);
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES}, 1112);
                    }
                } else {
                    // Unlike timage, the older path passes 30, the request code onActivityResult
                    // watches for.
                    MainPermissionsV2.runWithStoragePermission(this, "tvideo", 30);
                }
                break;

            // Works only in pen mode. It clears the local drawing and the TV's, keeps inputMode 1
            // and queues MSG_RESELECT_PEN. That message runs after this click, so the eraser
            // highlight lasts only until the pen is reselected.
            case R.id.btn_eraser:
                // 清屏并回到画笔模式
                if (inputMode != 0) {
                    v.setSelected(true);
                    toolsPanelView.findViewById(R.id.btn_pen).setSelected(false);
                    paintView.clear();
                    mirrorController.sendClear(true);
                    inputMode = 1;
                    uiHandler.sendEmptyMessage(MSG_RESELECT_PEN);
                }
                break;

            // Needs CAMERA on Android 13 and later. A grant under code 1113 opens the live screen
            // through onRequestPermissionsResult.
            case R.id.btn_screen:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    int state = PermissionChecker.checkPermission(getApplicationContext(), Manifest.permission.CAMERA);
                    if (state == PackageManager.PERMISSION_GRANTED) {
                        openEMyLive();
                    } else {
                        ActivityCompat
                                .requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1113);
                    }
                } else {
                    MainPermissionsV2.requestCameraPermission(this);
                }
                break;

            // On Android 13+ capture starts with no permission request; older versions go through
            // MainPermissionsV2 first.
            case R.id.btn_capture:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    captureScreen();
                } else {
                    MainPermissionsV2.requestStoragePermission(this);
                }
                break;

            // Toggles between touch (0) and pen (1). Locked mode (3) ignores the tap.
            case R.id.btn_touch:
                if (inputMode == 3) {
                    return;
                }
                if (inputMode != 0) {
                    disablePen();
                    v.setSelected(true);
                    toolsPanelView.findViewById(R.id.btn_pen).setSelected(false);
                    toolsPanelView.findViewById(R.id.btn_eraser).setSelected(false);
                    inputMode = 0;
                } else {
                    enablePen();
                    v.setSelected(false);
                    toolsPanelView.findViewById(R.id.btn_pen).setSelected(true);
                    inputMode = 1;
                }
                break;
        }
    }

    /**
     * Setup order matters: appContext before anything reads the host, the controller before
     * initViews and initTouchViews use it, then sensors, the keyboard socket and the polls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remotemain2);
        Log.d("SHY", "RemoteMainActivity onCreate....");
        instance = this;
        // The permissive thread policy lets main-thread work such as the socket connect in
        // onActivityResult and the sleeps in finish() run without StrictMode penalties. The empty
        // VM policy detects nothing.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        // 加载操作配置信息
        loadPreferences();
        networkMonitor = new NetworkMonitor(getApplicationContext(), this);
        appContext = (ContextApp) getApplication();
        isWdcDevice = ContextApp.isWdc20Host(appContext.getHost());
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        slidePadArrowVisible = true;
        frameQueue = new ArrayBlockingQueue<>(2);
        // A launch with ACTION_MAIN has no device yet, so the device picker opens first with
        // RESULT_CODE_CONNECTION. Its result reconnects or finishes in onActivityResult.
        if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            Intent startTvList = new Intent("com.zalletia.esharetvx.CONTROLPANE");
            startTvList.setClass(this, FindDeviceActivity.class);
            this.startActivityForResult(startTvList, RESULT_CODE_CONNECTION);
        }
        // Must exist before the surface callback is added, since surfaceCreated starts the TV
        // mirror through it.
        mirrorController = new RemoteControlClient(appContext);
        // mirror video
        surfaceView = (SurfaceView) findViewById(R.id.belnenex_sv_preview);
        surfaceView.getHolder().addCallback(this);
        fullTouchpadMouse = (ImageView) findViewById(R.id.full_touchPad_mouse);
        touchPadArrow = (ImageView) findViewById(R.id.touch_pad_arrow);
        startMirror = getIntent().getBooleanExtra("startMirror", false);
        // Mirror mode forces landscape, uses a 1.0 scale with switch mode 1 and marks the streams
        // as started for onPause and onResume.
        if (startMirror) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mirrorController.setScale(1.0f, 1.0f);
            mirrorController.setSwitchMode(1);
            mirrorStarted = true;
            if (slidePadArrowVisible)
                findViewById(R.id.slide_pad_arrow).setVisibility(View.GONE);
        }
        initViews();
        initAnimations();
        initTouchViews();
        deviceIp = appContext.getHost();
        // Sensors are looked up here but registered only in onResume. getDefaultSensor returns
        // null when the device lacks one, and registerSensor checks for that.
        sensorEvents = new ArrayBlockingQueue<SensorEvent>(15);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        inputEditText = (FadingTextView) findViewById(R.id.pesudo_edittest);

        initTextWatcher();
        // Listens under the name "keyBoardListenerSocket" on port 12305 with an empty listener.
        // onDestroy stops it.
        keyboardSocket = new KeyboardSocketClient(12305, "keyBoardListenerSocket");
        keyboardSocket.setListener(new KeyboardSocketClient.Listener() {});
        keyboardSocket.start();
        mirrorRootView = findViewById(R.id.root_mirror_tv);
        // Treats the soft keyboard as open when the root view is more than 100 px taller than the
        // mirror view. Example: root 1920 and mirror 1200 give 720, so keyboardVisible is true.
        mirrorRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = mirrorRootView.getRootView().getHeight() - mirrorRootView.getHeight();
                keyboardVisible = heightDiff > 100;
            }
        });
        readLaunchIntent();
        executor = Executors.newCachedThreadPool();
        // Reports the screen as open on the executor. finish() sends the matching close.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                mirrorController.sendRaw("reportOp#1#1");
            }
        });
        // Starts the PDP touch poll at once and the HD poll after one second. Both stop reposting
        // for other models.
        uiHandler.sendEmptyMessage(11);
        uiHandler.sendEmptyMessageDelayed(13, 1 * 1000);
        Log.d("SHY", "RemoteMainActivity onCreate after....");
    }

    @Override
    public void onDestroy() {
        // The static instance is cleared so getInstance returns null after destroy. The polls for
        // messages 11 and 13 stop here too, as the activity may be destroyed without finish().
        instance = null;
        if (keyboardSocket != null)
            keyboardSocket.stop();
        uiHandler.removeMessages(MSG_TIMER_BACKUP);
        uiHandler.removeMessages(11);
        uiHandler.removeMessages(13);
        sessionEnded = true;
        if (hdDialog != null)
            hdDialog.dismiss();
        hdDialog = null;
        super.onDestroy();
    }

    /**
     * Volume keys go to the TV through sendKeyEvent and are consumed, so the phone's own volume
     * does not change.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                sendKeyEvent(keyCode);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Delete is forwarded on key-up. Back closes the screen. Returning true
     * consumes every key-up, so no other key-up reaches the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            mirrorController.sendKeyEvent(keyCode);
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return true;
    }

    /**
     * Stops the network monitor, pauses streams when mirroring, stops the sensors and removes the
     * overlay. onResume restores each of these.
     */
    @Override
    protected void onPause() {
        networkMonitor.stop();
        if (mirrorStarted) {
            pauseStreams();
        }
        stopSensorThread();
        if (overlayManager != null)
            overlayManager.remove();
        super.onPause();
    }

    /**
     * Only the first grant result is checked, which is READ_MEDIA_IMAGES for 1111 and
     * READ_MEDIA_VIDEO for 1112, matching the first entry of each request.
     */
    @SuppressLint("NeedOnRequestPermissionsResult")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each code matches a request in onClick. Any other code is handed to MainPermissionsV2.
        if (requestCode == 1111) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openProFile("timage", -1);
            }
        } else if (requestCode == 1112) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openProFile("tvideo", -1);
            }
        } else if (requestCode == 1113) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openEMyLive();
            }
        } else {
            MainPermissionsV2.handlePermissionResult(this, requestCode, grantResults);
        }
    }

    /**
     * Resets sessionEnded, restarts the network monitor and registers the accelerometer (sending
     * start command 258 if the device has one), then attaches the overlay with an icon chosen by
     * proMode.
     */
    @Override
    protected void onResume() {
        sessionEnded = false;
        Log.d("SHY", "RemoteMainActivity onResume");
        networkMonitor.start();
        // stopSensorThread unregisters the sensors on each pause, so they register on each resume.
        registerSensor(Sensor.TYPE_ACCELEROMETER, true);
        // Pausing before resuming restarts the streams from a known state on every resume.
        if (mirrorStarted) {
            pauseStreams();
            resumeStreams();
        }
        int iconId = proMode ? R.drawable.icon_arrow_left : R.drawable.out;
        overlayManager = OverlayManager.getInstance();
        overlayManager.attach(this, iconId);
        panelLayoutParams = overlayManager.getLayoutParams();

        panelClickListener = new PanelClickListener();
        overlayManager.setOnClickListener(panelClickListener);
        if (proMode) {
            panelDragListener = new PanelDragListener();
            overlayManager.setOnTouchListener(panelDragListener);
        }

        // The overlay icon is hidden while sideButtonTwo exists and is visible.
        if (sideButtonTwo != null && sideButtonTwo.getVisibility() == View.VISIBLE)
            overlayManager.hide();
        super.onResume();
        intentExtras = getIntent().getExtras();
        // The "result_ok" and "result_pro" extras swap the close button for the back button.
        // "result_video" hides the remote and shows the second back button.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("result_ok")) {
                closeButton.setVisibility(View.INVISIBLE);
                backIcon.setVisibility(View.VISIBLE);
            }
            if (getIntent().getExtras().containsKey("result_pro")) {
                closeButton.setVisibility(View.INVISIBLE);
                backIcon.setVisibility(View.VISIBLE);
            }
            if (getIntent().getExtras().containsKey("result_video")) {
                rootLayout.setVisibility(View.INVISIBLE);
                backTwoIcon.setVisibility(View.VISIBLE);
            }
            Log.d("SHY", "RemoteMainActivity onResume after...");
        }
        // PDP models keep the write icon. Others show the touch icon and turn the pen off, so each
        // resume starts in touch mode.
        String model = MainActivity.connectedModel;
        if (model != null && model.contains("PDP")) {
            penButton.setBackgroundResource(R.drawable.ic_write);
        } else {
            penButton.setBackgroundResource(R.drawable.btn_touch_white_n);
            disablePen();
        }
    }

    /**
     * Only accelerometer events are queued. Other sensor types reaching this listener are ignored.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            if (sensorEvents.size() > 15)
                sensorEvents.poll();
            sensorEvents.offer(event);
        }
    }

    void resumeStreams() {
    }

    /**
     * Opens the file picker with type passed as the "path" extra and finishes this screen. result
     * is not used.
     */
    public void openProFile(String type, int result) {
        Intent intent = new Intent(RemoteMainActivityV2.this, ProFileActivity.class);
        intent.putExtra("path", type);
        startActivity(intent);
        finish();
    }

    void pauseStreams() {
    }

    /**
     * Restores the tool panel when the overlay icon is clicked and centres the icon vertically on
     * the display.
     */
    private class PanelClickListener implements View.OnClickListener {
        private int screenHeight = 0;

        public PanelClickListener() {
            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            screenHeight = dm.heightPixels;
        }

        @Override
        public void onClick(View bigIcon) {
            overlayManager.hide();
            showControls(rightPanel);
            // Example: with a 1920 px display and a 120 px icon, y becomes 960 - 60 = 900, so the
            // icon's centre sits on the screen's midline.
            panelLayoutParams.y = screenHeight / 2 - bigIcon.getHeight() / 2;
            windowManager.updateViewLayout(bigIcon, panelLayoutParams);
        }
    }

    /**
     * Treats a short, nearly still touch on the overlay icon as a tap that restores the tool
     * panel. Other touches only re-apply the layout.
     */
    class PanelDragListener implements View.OnTouchListener {
        private int screenHeight = 0;
        private float distanceFromBottom;
        private float pressDistance;

        private long startTime;
        private long endTime;
        private int moveCount = 0;

        public PanelDragListener() {
            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            screenHeight = dm.heightPixels;
        }

        @Override
        public boolean onTouch(View bigIcon, MotionEvent event) {
            // Distance from the bottom of the screen, since screenHeight holds the display height.
            distanceFromBottom = Math.abs(screenHeight - event.getRawY());
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    moveCount = 0;
                    pressDistance = distanceFromBottom;
                    startTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_MOVE:
                    moveCount = moveCount + 1;
                    // The first two move events are skipped, so small jitter at the start of a
                    // press does not trigger layout updates.
                    if (moveCount > 2) {
                        windowManager.updateViewLayout(bigIcon, panelLayoutParams);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    endTime = System.currentTimeMillis();
                    windowManager.updateViewLayout(bigIcon, panelLayoutParams);
                    // A tap moves less than 15 px vertically and lasts under 200 ms. Example:
                    // press 500 px above the bottom and release at 510 px after 150 ms, and the
                    // overlay hides and the panel returns.
                    if (Math.abs(distanceFromBottom - pressDistance) < 15 && (endTime - startTime) < 200) {
                        overlayManager.hide();
                        showControls(rightPanel);
                    }
                    break;
            }
            // Every touch is consumed, so the view's other handlers do not see these events.
            return true;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * The decoder starts and gets the new surface before the TV is asked to mirror, so frames have
     * somewhere to go. The loading dialog stays up until a close callback or surfaceDestroyed
     * dismisses it.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("SHY", "surfaceCreated...");
        VideoDecoder.getInstance().start();
        VideoDecoder.getInstance().setSurface(holder.getSurface());
        mirrorController.startTvMirror();
        showProgress(0, R.string.belnenex_loading_title);
        Log.d("SHY", "surfaceCreated after...");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Reverses surfaceCreated: stops the decoder, detaches the surface, stops the TV mirror
        // and closes any loading dialog.
        VideoDecoder.getInstance().stop();
        VideoDecoder.getInstance().setSurface(null);
        mirrorController.stopTvMirror();
        dismissProgress();
    }
}
