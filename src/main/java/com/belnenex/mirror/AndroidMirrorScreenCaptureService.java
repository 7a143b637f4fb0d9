/*
 * A foreground Android service that mirrors the screen to a receiver using a media projection.
 * Before Q it takes the projection already held by MediaProjectionHolder in onCreate and starts at
 * once. On Q and later it waits for onStartCommand to carry the result code and data Intent,
 * builds the projection from them, then starts. startMirror opens a CastClient to the app's host
 * and starts a MirrorSession; both report through one StatusCallback, which posts to a main-looper
 * handler that shows success UI, retries or releases the client. Notification clicks and
 * start/stop broadcasts reach the service through ButtonReceiver.
 */
package com.belnenex.mirror;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.MainActivity;
import com.belnenex.client.pdp.R;

import floating.FloatingWindow;
import broadcast.LocalBroadcastHelper;
import logging.AppLogger;
import belnenex.remote2.RemoteControlClient;
import cast.CastClient;
import app.audio.MediaProjectionHolder;
import app.audio.MirrorSession;
import app.audio.StatusCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AndroidMirrorScreenCaptureService extends Service {

    /**
     * Handles the notification toggle, the open-app button, and start and stop requests, all
     * arriving as broadcasts on the filter set up in registerButtonReceiver.
     */
    public class ButtonReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any incoming intent restores the full retry budget used by MESSAGE_CG_RETRY.
            retryCount = 0;
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) return;
            // When the extra is missing, the current value is kept, so only senders that set it
            // change whether the next startMirror records audio.
            volumeRecord = intent.getBooleanExtra("volumeRecord", volumeRecord);
            if (action.equals("com.belnenex.mirror.ButtonClick")) {
                int buttonId = intent.getIntExtra(EXTRA_KEY_BUTTON_ID, 0);
                if (buttonId == BUTTON_TOGGLE) {
                    // The flag flips before the connection outcome is known; turning on calls
                    // startMirror only once the CastClient reports onConnected.
                    mirroring = !mirroring;
                    if (mirroring) {
                        Intent stopIntent = new Intent("com.belnenex.action.shut_tv_mirror");
                        LocalBroadcastHelper.getInstance(AndroidMirrorScreenCaptureService.this).sendBroadcast(stopIntent);
                        new CastClient(context).connect(ContextApp.serverAddress, new CastClient.CastCallback() {
                            @Override
                            public void onConnected() {
                                startMirror();
                            }
                        });
                    } else {
                        stopMirror();
                        if (CastClient.getInstance() != null) {
                            CastClient.getInstance().release();
                        }
                    }
                } else {
                    // Any other button id, including BUTTON_OPEN_APP and the default 0 when the
                    // extra is missing, opens MainActivity; NEW_TASK is required because a Service
                    // has no activity task to join.
                    Intent openIntent = new Intent(AndroidMirrorScreenCaptureService.this, MainActivity.class);
                    openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AndroidMirrorScreenCaptureService.this.startActivity(openIntent);
                }
            } else if (action.equals("com.belnenex.mirror.startmirror")) {
                // Start and stop requests are ignored when the mirroring flag already matches
                // them.
                if (!mirroring) {
                    startMirror();
                }
            } else if (action.equals("com.belnenex.mirror.stopmirror")) {
                if (mirroring) {
                    stopMirror();
                    if (CastClient.getInstance() != null) {
                        CastClient.getInstance().release();
                    }
                    // Only on Tiramisu and later does a stop request also end the service itself.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        AndroidMirrorScreenCaptureService.this.stopSelf();
                    }
                }
            }
        }
    }

    /**
     * When the system ends the projection, the callback clears the shared holder so the stopped
     * projection is not reused, then stops the service, which leads to onDestroy cleanup.
     */
    private class ProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            AppLogger.error("MediaProjectionCallback mMediaPorjection stop...");
            projectionHolder.setProjection(null);
            stopSelf();
        }
    }

    /**
     * Static so that isMirroring and isServiceRunning can be read without a reference to the
     * service instance.
     */
    private static boolean mirroring;
    private static boolean serviceRunning;

    private Toast toast;

    /**
     * Message codes posted by statusCallback and dispatched in handler.
     */
    private final int MESSAGE_CG_SUCCESS = 1;
    private final int MESSAGE_CG_RETRY = 2;
    private final int MESSAGE_CG_STOP = 3;

    /**
     * Button ids carried in the EXTRA_KEY_BUTTON_ID extra; showNotification sets only
     * BUTTON_TOGGLE.
     */
    private final int BUTTON_OPEN_APP = 1;
    private final int BUTTON_TOGGLE = 2;

    private final String EXTRA_KEY_BUTTON_ID = "ButtonId";

    private FloatingWindow floatingWindow;
    private ButtonReceiver buttonReceiver;

    /**
     * Counts consecutive retry messages: from 0, the fifth failure makes it 5 and mirroring
     * restarts; the sixth makes it 6 and mirroring stops. Success or any ButtonReceiver intent
     * resets it to 0.
     */
    private int retryCount = 0;

    private MediaProjectionHolder projectionHolder;

    private MirrorSession mirrorSession;
    private CastClient castClient;

    private ExecutorService executor;
    private RemoteControlClient opReporter;

    /**
     * Whether the next MirrorSession also records audio; set from onStartCommand or ButtonReceiver
     * extras.
     */
    private boolean volumeRecord;


    public static boolean isMirroring() {

        return mirroring;
    }

    public static boolean isServiceRunning() {
        return serviceRunning;
    }


    /**
     * Also stores the holder that stopProjection checks. A null Handler makes the projection
     * deliver callbacks on the calling thread's looper.
     */
    private void registerProjectionCallback() {
        projectionHolder = MediaProjectionHolder.getInstance();

        MediaProjection mediaProjection = projectionHolder.getProjection();
        if (mediaProjection != null) {
            mediaProjection.registerCallback(new ProjectionCallback(), null);
        }
    }

    private ContextApp app;


    /**
     * Shared by CastClient and MirrorSession; posting to handler moves all follow-up work onto the
     * main thread whatever thread reports the status. The 500 ms delay spaces out reconnect
     * attempts.
     */
    private StatusCallback statusCallback = new StatusCallback() {

        @Override
        public void onStatusChanged(int statusCode) {
            AppLogger.info("statusCode is " + statusCode);
            // 0 reports success, 1 stops the mirror, anything else schedules a retry
            if (statusCode == 0) {
                handler.sendEmptyMessage(MESSAGE_CG_SUCCESS);
            } else if (statusCode == 1) {
                handler.sendEmptyMessage(MESSAGE_CG_STOP);
            } else {
                handler.sendEmptyMessageDelayed(MESSAGE_CG_RETRY, 500);
            }
        }
    };


    /**
     * Synchronized with stopMirror so the two never interleave on castClient and mirrorSession.
     * Any previous client is closed before a new one is created for app.getHost(); the session is
     * created once, then reset and reused on each start. The notification is shown in its
     * start-prompt form here and switches to the opened form only on MESSAGE_CG_SUCCESS.
     */
    private synchronized void startMirror() {
        String host = app.getHost();
        if (castClient != null) {
            castClient.close();
        }
        castClient = new CastClient(host);
        castClient.setStatusCallback(statusCallback);
        castClient.start();

        if (mirrorSession == null) {
            mirrorSession = new MirrorSession(this);
            mirrorSession.setStatusCallback(statusCallback);
        }
        mirrorSession.reset();
        mirrorSession.start(host, volumeRecord);

        mirroring = true;
        showNotification(false);
        // Runs the report on the cached pool so startMirror, which the main-thread handler also
        // calls, does not wait for it.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                opReporter.sendRaw("reportOp#2#1");
            }
        });

    }

    /**
     * Dismissing first keeps at most one FloatingWindow alive; used after a successful connection
     * and on orientation changes.
     */
    private void restartFloatingWindow() {
        dismissFloatingWindow();
        floatingWindow = new FloatingWindow(this);
    }

    /**
     * Resets the session but keeps it for reuse, and nulls castClient so that startMirror and the
     * retry check see no client. When serviceRunning is already false, as in onDestroy, the
     * showNotification call returns without posting anything.
     */
    private synchronized void stopMirror() {
        AppLogger.info("AndroidMirrorService stopMirror begin");
        if (mirrorSession != null) {
            mirrorSession.reset();
        }

        /* close the connection with the server */
        if (castClient != null) {
            castClient.close();
            castClient = null;
        }
        dismissFloatingWindow();
        mirroring = false;
        showNotification(false);
        AppLogger.info("AndroidMirrorService stopMirror over");
    }

    private void dismissFloatingWindow() {
        if (floatingWindow != null) {
            floatingWindow.dismiss();
            floatingWindow = null;
        }
    }

    /**
     * Cancels the same id, 65537, that showNotification passes to startForeground.
     */
    public void hideNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(65537);
        AppLogger.info("hideNotifycation");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("LXP", "onConfigurationChanged.....");
        // Both orientations share one branch and rebuild the floating window only while mirroring;
        // any other orientation value does nothing.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
            case Configuration.ORIENTATION_PORTRAIT:
                if (mirroring) {
                    restartFloatingWindow();
                }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("LXP", "onCreate()...");
        app = (ContextApp) getApplication();
        opReporter = new RemoteControlClient(app);
        executor = Executors.newCachedThreadPool();
        // Before Q, the projection is expected to be in MediaProjectionHolder already, so
        // mirroring starts at creation; Q and later wait for onStartCommand.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            registerProjectionCallback();
            startMirror();
        }
        registerButtonReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared first so that the showNotification call inside stopMirror returns early instead
        // of re-posting the foreground notification during teardown.
        serviceRunning = false;
        stopMirror();
        stopProjection();
        unregisterButtonReceiver();
        hideNotification();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("LXP", "onStartCommand...");
        serviceRunning = true;
        // serviceRunning must already be true here, or showNotification would return without
        // calling startForeground. The service enters the foreground before getMediaProjection is
        // called. A null intent, as when the system restarts the service, skips all of this.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (intent != null)) {
            showNotification(true);
            // A missing data extra leaves the service in the foreground without a projection or
            // mirroring.
            int code = intent.getIntExtra("code", -1);
            Intent data = intent.getParcelableExtra("data");
            volumeRecord = intent.getBooleanExtra("volumeRecord", false);
            if (data != null) {
                MediaProjectionManager projectionManager = (MediaProjectionManager) getApplicationContext()
                        .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                MediaProjection mediaProjection = projectionManager.getMediaProjection(code, data);
                MediaProjectionHolder.getInstance().setProjection(mediaProjection);
                registerProjectionCallback();
                startMirror();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * RECEIVER_NOT_EXPORTED on Tiramisu and later is why the notification intent names this
     * package explicitly.
     */
    public void registerButtonReceiver() {
        buttonReceiver = new ButtonReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.belnenex.mirror.ButtonClick");
        filter.addAction("com.belnenex.mirror.startmirror");
        filter.addAction("com.belnenex.mirror.stopmirror");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            registerReceiver(buttonReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(buttonReceiver, filter);
        }
    }

    /**
     * Builds the ongoing custom-layout notification: start=true shows the opened icon with the
     * stop text, false shows the closed icon with the start text. Returns without posting while
     * serviceRunning is false. Every call reuses id 65537, so each call replaces the previous
     * notification.
     */
    public void showNotification(boolean start) {
        AppLogger.info("showNotifycation");
        if (!serviceRunning) {
            return;
        }
        String CHANNEL_ID = "vCastSender";
        // The channel is recreated on every call; creating a channel that already exists with the
        // same id does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Cast";
            String description = "Cast screen";
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);

        // Setting the package lets this broadcast reach the not-exported receiver.
        Intent intent = new Intent("com.belnenex.mirror.ButtonClick");
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_KEY_BUTTON_ID, BUTTON_TOGGLE);

        Intent openIntent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 100, openIntent, PendingIntent.FLAG_MUTABLE);

        RemoteViews mRemoteViews = new RemoteViews(getPackageName(), R.layout.notifycation_layout);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_IMMUTABLE);
        mRemoteViews.setOnClickPendingIntent(R.id.on_off, pendingIntent);
        mRemoteViews.setTextViewText(R.id.tv_title, getString(R.string.mirror_open_close));
        if (start) {
            mRemoteViews.setImageViewResource(R.id.on_off, R.drawable.mirror_opened);
            mRemoteViews.setTextViewText(R.id.tv_content, getString(R.string.mirror_description_stop));
        } else {
            mRemoteViews.setImageViewResource(R.id.on_off, R.drawable.mirror_closed);
            mRemoteViews.setTextViewText(R.id.tv_content, getString(R.string.mirror_description_start));
        }
        builder.setContent(mRemoteViews)
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher);
        Notification notification = builder.build();
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        // From Q on, the foreground service declares both microphone and media-projection types,
        // covering audio and screen capture.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(65537, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(65537, notification);
        }
    }

    /**
     * Reuses one Toast so a new message replaces the current text instead of queueing another
     * toast.
     */
    public void showToast(String content) {
        if (toast == null) {
            toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
        } else {
            toast.setText(content);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    public void stopProjection() {
        // Unset while no projection was registered, e.g. on Q and later when started without data
        if (projectionHolder != null) {
            projectionHolder.stop();
        }
    }

    /**
     * The null check makes repeated calls harmless; cancelAll removes every notification this app
     * posted, not only id 65537.
     */
    public void unregisterButtonReceiver() {
        if (buttonReceiver != null) {
            unregisterReceiver(buttonReceiver);
            buttonReceiver = null;
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
    }

    /**
     * Bound to the main looper so toasts, activities, the notification and the floating window are
     * always touched from the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_CG_SUCCESS:
                    // On success, the user goes to the home screen and sees a toast with the
                    // device name, the notification switches to the opened state and the floating
                    // window is created.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    String content = String.format(getString(R.string.mirror_to_success), app.getDeviceName());
                    showToast(content);
                    showNotification(true);
                    restartFloatingWindow();
                    retryCount = 0;
                    break;
                case MESSAGE_CG_RETRY:
                    Log.d("belnenex", "do connect  retry " + retryCount);
                    retryCount++;
                    boolean connected = false;
                    try {
                        // Retries only while a client exists, reports itself connected and fewer
                        // than six retries have been counted; otherwise mirroring stops.
                        connected = castClient != null && castClient.isConnected() && retryCount < 6;
                    } catch (Exception ex) {
                        // An exception from isConnected counts as not connected.
                        connected = false;
                    }
                    if (!connected) {
                        stopMirror();
                    } else {
                        startMirror();
                    }
                    break;
                case MESSAGE_CG_STOP:
                    // Releases only the CastClient singleton; the mirroring flag, session and
                    // floating window are left as they are.
                    if (CastClient.getInstance() != null) {
                        CastClient.getInstance().release();
                    }
                    break;
            }
        }
    };
}
