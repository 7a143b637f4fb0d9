/*
 * Collects a screen-mirroring password for the main screen and checks it over a socket supplied
 * with setSocket. Tapping connect hides the soft keyboard and runs startCheck. Its worker sends
 * checkScreenPwd while holding ContextApp.socketLock and posts progress, result and hide messages
 * to the main-thread handler. A reply containing "1" counts as accepted and fires the listener set
 * with setListener; any other reply reshows the dialog with a failure tip.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnenex.client.pdp.R;

import java.io.IOException;
import java.net.Socket;

/**
 * AlertDialog 密码输入框
 *
 */
@SuppressLint("NewApi")
public class MirrorPasswordDialog {

    private TextView titleView;
    private EditText passwordInput;
    private TextView failTipsView;
    private Dialog dialog;
    private PasswordCheckListener listener;
    /**
     * Owning screen: it is the dialog context, supplies the window token for hiding the keyboard,
     * and is the source of strings.
     */
    private MainActivity activity;

    //used to check password
    private Socket socket;
    /**
     * Worker for the current check; startCheck replaces it and cancelCheck interrupts it and drops
     * the reference.
     */
    private Thread checkThread;
    private ProgressDialog progressDialog;

    /**
     * Message codes read by handleMessage; each value selects one case, so the four must stay
     * distinct.
     */
    private final int msgSuccess = 0x1;
    private final int msgFailed = 0x2;
    private final int msgShowProgress = 0x3;
    private final int msgHideProgress = 0x4;

    public MirrorPasswordDialog(MainActivity activity) {
        this.activity = activity;

        WindowManager wm = (WindowManager) activity.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        // The display is read only to size the dialog at 85% of its width, e.g. a 1080 px wide
        // display gives 918 px.
        Display display = wm.getDefaultDisplay();
        View view = LayoutInflater.from(activity).inflate(
                R.layout.view_mirror_password_dialog, null);
        LinearLayout bgLayout = (LinearLayout) view
                .findViewById(R.id.lLayout_bg);
        failTipsView = (TextView) view.findViewById(R.id.tv_tips_password_faild);
        passwordInput = (EditText) view.findViewById(R.id.txt_password);
        titleView = (TextView) view.findViewById(R.id.txt_title);

        // 连接按钮：校验投屏密码
        ((Button) view.findViewById(R.id.btn_connect))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The keyboard is hidden through the activity's window before the check
                        // starts and the progress dialog appears.
                        MirrorPasswordDialog.hideKeyboard(MirrorPasswordDialog.this.activity);
                        String pw = passwordInput.getText().toString();
                        startCheck(pw);
                    }
                });

        dialog = new Dialog(activity, R.style.AlertDialogStyle);
        dialog.setContentView(view);
        // Cancelling does nothing extra; showDialog clears the failure text when it next shows the
        // dialog.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        //设置AlertDialog 宽度
        bgLayout.setLayoutParams(new FrameLayout.LayoutParams(
                (int) (display.getWidth() * 0.85),
                FrameLayout.LayoutParams.WRAP_CONTENT));

        // Shown by the handler while the worker waits on the socket, and hidden by the last
        // message the worker posts.
        progressDialog = new ProgressDialog(activity, R.style.CustomDialog);
        progressDialog.setTitle(activity.getString(R.string.str_password_checking));
    }

    /**
     * Clears state before a new check. The interrupt only takes effect at the worker's one-second
     * sleep, where the InterruptedException skips both the result message and the hide-progress
     * message.
     */
    private void cancelCheck() {
        if (checkThread != null) {
            checkThread.interrupt();
            checkThread = null;
        }
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        if(progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void startCheck(final String pw) {
        // Dismissing the input dialog here means a rejected password must reshow it, which the
        // msgFailed case does.
        cancelCheck();
        checkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.sendEmptyMessage(msgShowProgress);
                    String ret = sendScreenPassword(pw);
                    // The pause keeps the progress dialog visible for at least one second even
                    // when the reply is immediate.
                    Thread.sleep(1000);
                    // Acceptance only requires the character 1 somewhere in the reply, e.g. "1" or
                    // "10". The empty string returned after three failed attempts counts as
                    // failure.
                    if (ret != null && ret.contains("1")) {
                        Log.e("belnenex", "success");
                        handler.sendEmptyMessage(msgSuccess);
                    } else {
                        Log.e("belnenex", "failed");
                        handler.sendEmptyMessage(msgFailed);
                    }
                    handler.sendEmptyMessage(msgHideProgress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        checkThread.start();
    }

    /**
     * Takes the token from the decor view, so it works whichever view holds focus; flags 0 request
     * a plain hide.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    // 显示AlertDialog
    public void showDialog(String deviceName) {
        if (deviceName != null) {
            String title = String.format(activity.getString(R.string.str_input_password), deviceName);
        }
        // The tip text is cleared only when the dialog is not already visible, so a showing dialog
        // keeps its current tip.
        if (!dialog.isShowing()) {
            failTipsView.setText("");
            dialog.show();
        }
    }

    /**
     * Makes up to three write-then-read attempts under the lock and returns the first chunk read,
     * at most 256 bytes. It returns an empty string when the socket is null or every attempt
     * throws. A read of -1 makes the String constructor throw and counts as a failed attempt.
     */
    public String sendScreenPassword(String pw) {
        synchronized (ContextApp.socketLock) {
            //clear input stream
            clearInput();
            for(int i = 0; i < 3; i++) {
                if(socket != null) {
                    try {
                        // Request layout is the command line, the password line and a blank line;
                        // e.g. pw "42" gives checkScreenPwd\r\n42\r\n\r\n.
                        String msg = "checkScreenPwd\r\n" + pw + "\r\n\r\n";

                        socket.getOutputStream().write(msg.getBytes());
                        socket.getOutputStream().flush();

                        byte[] data = new byte[256];
                        socket.setSoTimeout(500);
                        int count = socket.getInputStream().read(data);
                        return new String(data, 0, count);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            socket.setSoTimeout(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * Discards stale bytes with a single read of up to 1024 bytes, waiting at most 500 ms. A
     * timeout is an IOException and is ignored, so an idle socket only costs the wait.
     */
    void clearInput() {
        if(socket != null) {
            byte[] buf = new byte[1024];
            try {
                socket.setSoTimeout(500);
                socket.getInputStream().read(buf);
            } catch (IOException e) {
            }
        }
    }

    public interface PasswordCheckListener {
        void onSuccess();
    }

    public void setListener(PasswordCheckListener listener) {
        this.listener = listener;
    }

    /**
     * Must be set before a check; with a null socket sendScreenPassword returns "" and the check
     * fails.
     */
    public void setSocket(Socket socket) {
        this.socket = socket;
    }


    /**
     * Bound to the main looper, so the worker thread never touches views directly. The isShowing
     * checks let a repeated message leave each dialog unchanged.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch(message.what) {
                case msgSuccess:
                    if(dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if(listener != null) {
                        listener.onSuccess();
                    }
                    // Success sends no greeting on the socket here; it only closes the dialog,
                    // runs the listener and hides the tip.
                    failTipsView.setVisibility(View.GONE);
                    break;
                case msgFailed:
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                    failTipsView.setVisibility(View.VISIBLE);
                    failTipsView.setText(activity.getResources().getString(R.string.password_tips_wrong));
                    break;
                case msgShowProgress:
                    if(!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                    break;
                case msgHideProgress:
                    if(progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
            }
            super.handleMessage(message);
        }
    };

}
