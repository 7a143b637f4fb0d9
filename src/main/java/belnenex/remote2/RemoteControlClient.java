/*
 * Encodes remote-control commands as CRLF-separated text frames and sends them to a receiver: a
 * command name line, then payload lines, then a blank line that ends the frame. Most methods write
 * straight to the control socket from ContextApp.getSocket() and do nothing when it is null. Some
 * pass the frame to MsgPassService in an Intent extra named "command", and sendRaw writes to the
 * transfer socket. Touch coordinates are multiplied by scaleX and scaleY, which setScale derives
 * from the receiver's frame-buffer size and the local display size. Move events share one
 * lastSendTime throttle.
 */
package belnenex.remote2;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.MimeTypeHelper;
import com.zalletia.belnenex.UrlCodec;
import com.belnenex.util.MsgPassService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import logging.AppLogger;

/**
 * Send methods catch their I/O failures and print them, so a caller cannot tell whether a frame
 * reached the receiver.
 */
public class RemoteControlClient {

    public static boolean debugMode;
    /**
     * Static reference to the most recently constructed client; each constructor call overwrites
     * it.
     */
    private static RemoteControlClient instance;
    private ContextApp contextApp;
    private Context context;
    /**
     * Computed once from the host at construction. It selects the _WDC20 variants of key and
     * mirror-touch frames and does not follow later host changes.
     */
    private boolean isWdc20Device;

    /**
     * Shared by every throttled path (slide, mirror touch, air mouse, gyroscope), so a move sent
     * on one path can suppress a move on another within the window.
     */
    private  long lastSendTime = 0;
    /**
     * Integer division: 1000/18 is 55 ms, about 18 move frames per second.
     */
    private int throttleMs = 1000/18;
    /**
     * Factors from local view pixels to receiver pixels; they stay 1.0 until setScale or
     * setScaleForSize runs.
     */
    float scaleX = 1.0f;
    float scaleY = 1.0f;
    /**
     * Receiver frame-buffer size, 1280x720 by default. The fetch thread in setScale overwrites it
     * and falls back to these values when a dimension is still 0.
     */
    int screenWidth = 1280;
    int screenHeight = 720;
    /**
     * Attempt budget for the frame-buffer fetch. It is decremented across runs and never reset
     * here, so once it is spent a later fetch sends no request.
     */
    private int retryCount = 3;
    /**
     * A value of 1 selects mirror-touch frames and the 40 ms move throttle in sendTouchEvent; any
     * other value sends plain TOUCHEVENT frames.
     */
    private int switchMode = 0;

    /**
     * Its monitor serializes the frame-buffer fetch threads; the Lock's own lock() is not used.
     */
    private final Lock fbInfoLock = new ReentrantLock();

    public RemoteControlClient(ContextApp contextApp) {
        instance = this;
        this.contextApp = contextApp;
        this.isWdc20Device = ContextApp.isWdc20Host(contextApp.getHost());
        context = contextApp.getApplicationContext();
    }

    /**
     * Frames sent this way go to the service as an Intent extra instead of a socket write here,
     * and no delivery result comes back.
     */
    private void startCommandService(String command) {
        Intent intent = new Intent(this.context, MsgPassService.class);
        intent.putExtra("command", command);
        this.context.startService(intent);
    }

    public void openFloatTool() {
        try {
            Socket socket = this.contextApp.getSocket();
            if (socket != null) {
                socket.getOutputStream().write("OPENIFPFLOATTOOL\r\n1\r\n\r\n".getBytes());
                socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void turnOnQuad() {
        try {
            Socket socket = this.contextApp.getSocket();
            if (socket != null) {
                socket.getOutputStream().write("TURNONQUAD\r\n1\r\n\r\n".getBytes());
                socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * i is written on its own line between the command and the action. A move event within
     * throttleMs of the last throttled send is dropped before anything is written.
     */
    public void sendSlideEvent(MotionEvent motionEvent, final int i) {
        final StringBuilder msgBuilder = new StringBuilder();
        // Raw getAction(), so pointer down and up keep the pointer index bits.
        final int action = motionEvent.getAction();
        msgBuilder.append("SLIDEEVENT\r\n");
        msgBuilder.append(i);
        msgBuilder.append("\r\n");
        msgBuilder.append(action);
        if (action == MotionEvent.ACTION_MOVE) {
            if (System.currentTimeMillis() - this.lastSendTime <= throttleMs) {
                return;
            }
            this.lastSendTime = System.currentTimeMillis();
        }

        msgBuilder.append("\r\n");
        msgBuilder.append("[");

        // One ={x,y} group per pointer, scaled. For example, pointers at (100,200) and (300,400)
        // with scale 0.5 give [={50.0,100.0}={150.0,200.0}].
        for (int t = 0; t < motionEvent.getPointerCount(); ++t) {
            msgBuilder.append("={");
            msgBuilder.append(motionEvent.getX(t) * this.scaleX);
            msgBuilder.append(",");
            msgBuilder.append(motionEvent.getY(t) * this.scaleY);
            msgBuilder.append("}");
        }

        msgBuilder.append("]\r\n\r\n");

        try {
            Socket sendSocket = this.contextApp.getSocket();
            if (sendSocket != null) {
                String s = msgBuilder.toString();
                sendSocket.getOutputStream().write(s.getBytes());
                sendSocket.getOutputStream().flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void sendStartApp(String app) {
        try {
            Socket socket = this.contextApp.getSocket();
            if (socket != null) {
                // getBytes uses the platform default charset, which is UTF-8 on Android, so
                // non-ASCII app names become multi-byte sequences.
                String str = "STARTAPPEVNET\r\n" + app + "\r\n\r\n";
                socket.getOutputStream().write(str.getBytes());
                socket.getOutputStream().flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSwitchMode(int mode) {
        // Stored before sending, so sendTouchEvent switches framing even when the socket is null
        // or the write fails.
        this.switchMode = mode;
        try {
            Socket socket = this.contextApp.getSocket();
            if (socket != null) {
                String str = "SWICHEVENT\r\n" + mode + "\r\n\r\n";
                socket.getOutputStream().write(str.getBytes());
                socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendTouchLogPress(MotionEvent event) {
        // getX()/getY() without an index read the first pointer, so this frame carries one point.
        String str = "TOUCHLOGNPRESS\r\n" + "[" + "={" + (event.getX() * this.scaleX) + "," + (event.getY() * this.scaleY) + "}" + "]\r\n\r\n";
        try {
            Socket socket = this.contextApp.getSocket();
            if (socket != null) {
                socket.getOutputStream().write(str.getBytes());
                socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendTouchEvent(MotionEvent event) {
        StringBuilder sb = new StringBuilder();
        int action = event.getAction();
        // Frame name by mode: mode 1 with a WDC20 host gives MIRRORTOUCHEVENT_WDC20, mode 1
        // otherwise gives MIRRORTOUCHEVENT, and any other mode gives TOUCHEVENT.
        if (this.switchMode == 1) {
            if (this.isWdc20Device) {
                sb.append("MIRRORTOUCHEVENT_WDC20\r\n");
            } else {
                sb.append("MIRRORTOUCHEVENT\r\n");
            }
        } else {
            sb.append("TOUCHEVENT\r\n");
        }
        sb.append(action);

        // Moves are throttled in mirror mode only, with a fixed 40 ms window instead of
        // throttleMs; plain TOUCHEVENT moves are all sent.
        if (action == MotionEvent.ACTION_MOVE && this.switchMode == 1) {
            if (System.currentTimeMillis() - this.lastSendTime <= 40) {
                return;
            }
            this.lastSendTime = System.currentTimeMillis();
        }

        sb.append("\r\n");
        sb.append("[");

        for (int i = 0; i < event.getPointerCount(); i++) {
            sb.append("={");
            sb.append(event.getX(i) * this.scaleX);
            sb.append(",");
            sb.append(event.getY(i) * this.scaleY);
            sb.append("}");
        }
        sb.append("]\r\n\r\n");

        try {
            Socket socket = this.contextApp.getSocket();
            if (socket != null) {
                String str = sb.toString();
                socket.getOutputStream().write(str.getBytes());
                socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            AppLogger.error("e111111111--->" + e);
            e.printStackTrace();
        }
    }


    /**
     * Returns true in every case; the result of starting the service is not checked.
     */
    public boolean startTvMirror() {
        startCommandService("TVMirrorStart\r\n1\r\n\r\n");
        return true;
    }

    public boolean stopTvMirror() {
        startCommandService("TVMirrorStop\r\n1\r\n\r\n");
        return true;
    }

    public void setScale(float wScale, float hScale) {
        this.scaleX = wScale;
        this.scaleY = hScale;

        // Worked case with the default 1280x720, wScale 1.0 and a 1920-pixel-wide display: scaleX
        // = 1.0*1280/1920 ≈ 0.667, so a touch at x=960 is sent as 640.0.
        if(this.screenWidth  > 0 && this.screenHeight > 0) {
            WindowManager windowManager = (WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            try {
                DisplayMetrics metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(metrics);
                int widthPixels = metrics.widthPixels;
                int heightPixels = metrics.heightPixels;
                this.scaleX = (this.scaleX * this.screenWidth) / widthPixels;
                this.scaleY = (this.scaleY * this.screenHeight) / heightPixels;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        else {
            // Ask the receiver for its frame buffer size before scaling
            new Thread() {
                @Override
                public void run() {
                    // Returns at once if a run has already filled in either dimension, so the
                    // fetch is not repeated.
                    synchronized (fbInfoLock) {
                        if (screenWidth > 0 || screenHeight > 0) {
                            return;
                        }

                        WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                        DisplayMetrics metrics = new DisplayMetrics();
                        windowManager.getDefaultDisplay().getMetrics(metrics);
                        int widthPixels = metrics.widthPixels;
                        int heightPixels = metrics.heightPixels;
                        // Post-decrement: a budget of 3 allows three attempts, and a pass with a
                        // null socket still uses one up.
                        while (retryCount-- > 0) {
                            try {
                                // Discards stale bytes so the read below sees the reply to this
                                // GETFBINFO request; it also leaves a 500 ms read timeout on the
                                // socket.
                                drainInput();
                                Socket socket = contextApp.getSocket();
                                if (socket == null) {
                                    continue;
                                }
                                socket.getOutputStream().write("GETFBINFO\r\n1\r\n\r\n".getBytes());
                                socket.getOutputStream().flush();
                                byte[] bytes = new byte[64];
                                int readBytes = socket.getInputStream().read(bytes);
                                if (readBytes <= 0) {
                                    continue;
                                }
                                // The whole 64-byte buffer is decoded, so zero bytes trail the
                                // last field. A reply of 1920\r\n1080\r\n yields 1920 and 1080.
                                String[] split = new String(bytes).split("\r\n");
                                try {
                                    // isNumeric accepts the empty string. In that case parseInt
                                    // throws, the exception is printed, and the loop tries again.
                                    if (!isNumeric(split[0])) {
                                        continue;
                                    }
                                    screenWidth = Integer.parseInt(split[0]);
                                    screenHeight = Integer.parseInt(split[1]);
                                    break;
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            } catch (IOException e2) {
                                e2.printStackTrace();
                            }
                        }
                        if (screenWidth == 0 || screenHeight == 0) {
                            screenWidth = 1280;
                            screenHeight = 720;
                        }

                        // Applied even after the fallback, using the requested scale and the local
                        // display size read before the fetch.
                        scaleX = (scaleX * screenWidth) / widthPixels;
                        scaleY = (scaleY * screenHeight) / heightPixels;
                    }
                }
            }.start();
        }
    }

    /**
     * Uses the current receiver size without fetching. Float division: a zero localWidth or
     * localHeight gives Infinity or NaN, not an exception.
     */
    public void setScaleForSize(float wScale, float hScale, int localWidth, int localHeight) {
        // For example, wScale 1.0, receiver width 1280 and localWidth 640 give scaleX = 2.0.
        this.scaleX = (wScale * this.screenWidth) / localWidth;
        this.scaleY = (hScale * this.screenHeight) / localHeight;
    }

    public void setVolume(int volume) {
        startCommandService("MediaControl\r\nsetVolume " + volume + "\r\n\r\n");
    }

    public void uninstallApp(String str) {
        startCommandService("uninstallApp\r\n" + str + "\r\n\r\n");
    }

    /**
     * action 2 equals MotionEvent.ACTION_MOVE. The throttle runs before the null check, so a send
     * with no socket still advances lastSendTime.
     */
    public void sendAirMouseEvent(float x, float y, int action) {
        Socket socket = this.contextApp.getSocket();
        if (action == 2) {
            if (System.currentTimeMillis() - this.lastSendTime <= throttleMs) {
                return;
            }
            this.lastSendTime = System.currentTimeMillis();
        }
        if (socket != null) {
            try {
                String str = "AIRMOUSEEVNET\r\n" + x + "\r\n" + y + "\r\n" + action + "\r\n\r\n";
                socket.getOutputStream().write(str.getBytes());
                socket.getOutputStream().flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true when the reply, lower-cased, contains "password"; a null socket or any
     * exception gives false. The read takes at most 256 bytes and waits under whatever timeout the
     * socket already has.
     */
    public boolean checkPassword() {
        String response;
        Log.e("belnenex","checkPasswordConfig:");
        Socket socket = this.contextApp.getSocket();
        if (socket == null) {
            return false;
        }
        boolean result = false;
        try {
            socket.getOutputStream().write("GETPASSWORDCONFIG\r\nbelnenex\r\n\r\n".getBytes());
            this.contextApp.getSocket().getOutputStream().flush();
            byte[] buffer = new byte[256];
            this.contextApp.getSocket().getInputStream().read(buffer);
            response = new String(buffer);
            Log.e("belnenex","checkpassword:"+ response);
            result =  response.toLowerCase().contains("password");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("belnenex","checkpassword exception");
             result = false;
        }
        return result;
    }


    /**
     * Reads and discards up to 1024 bytes at a time until a read times out after 500 ms or the
     * stream ends. SocketTimeoutException is an IOException, so a timeout ends the loop.
     */
    void drainInput() {
        if(this.contextApp.getSocket() == null) {
            return;
        }

        // Read until the socket times out or the stream ends
        byte[] buffer = new byte[1024];
        while (true) {
            try {
                this.contextApp.getSocket().setSoTimeout(500);
                if (this.contextApp.getSocket().getInputStream().read(buffer) < 0) {
                    return;
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Holds ContextApp.socketLock across the drain, request and read, so other holders of that
     * lock cannot interleave. It makes up to three attempts, each resending the request, and
     * returns "" when all of them fail.
     */
    public String getClientAbility() {

        String response;

        int tries = 0;
        Socket socket = this.contextApp.getSocket();

        synchronized (ContextApp.socketLock) {
            drainInput();

            while(tries++ < 3) {
                // socket was read before the lock was taken. When it is null, each pass only
                // spends a try, and the method ends with "".
                if (socket == null) {
                    continue;
                }
                byte[] buffer;
                int length;
                try {
                    socket.getOutputStream().write("getClientAbility\r\n1\r\n\r\n".getBytes());
                    socket.getOutputStream().flush();
                    buffer = new byte[1024];
                    socket.setSoTimeout(500);
                    length = socket.getInputStream().read(buffer);
                    // A read of -1 at end of stream makes this constructor throw, and the catch
                    // treats that as a failed try.
                    response = new String(buffer, 0, length);
                    return response;

                } catch (Exception e) {
                    // retry on failure
                } finally {
                    try {
                        socket.setSoTimeout(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return "";
    }

    /**
     * Matches zero or more ASCII digits, so "" returns true and any sign or space returns false.
     */
    public boolean isNumeric(String str) {
        return Pattern.compile("[0-9]*").matcher(str).matches();
    }

    public void openFile(File file) {
        String fileName = file.getAbsolutePath();
        // Path and MIME type follow the Open keyword on one line, separated by spaces; saveFile
        // builds the same shape with Save.
        startCommandService("Openfile\r\nOpen " + UrlCodec.encodePath(fileName) + " " + MimeTypeHelper.getMimeType(fileName) + "\r\n\r\n");
    }

    /**
     * Writes the string as given to the transfer socket with no CRLF framing added. A 500 ms read
     * timeout is set afterward whether or not the write succeeded.
     */
    public void sendRaw(String str) {
        Socket socket = this.contextApp.getTransferSocket();
        if (socket != null) {
            try {
                socket.getOutputStream().write(str.getBytes());
                socket.getOutputStream().flush();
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

    public void saveFile(File file) {
        String fileName = file.getAbsolutePath();
        startCommandService("Savefile\r\nSave " + UrlCodec.encodePath(fileName) + " " + MimeTypeHelper.getMimeType(fileName) + "\r\n\r\n");
    }

    public void sayHello() {
        Socket socket = this.contextApp.getSocket();
        if (socket != null) {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("sayHello\r\n");
                String str = Build.MODEL;
                // Falls back to a fixed client name when the model string is null.
                if (str == null) {
                    str = "BelneNexClient";
                }
                sb.append(str);
                sb.append("\r\n\r\n");
                String cmd = sb.toString();
                socket.getOutputStream().write(cmd.getBytes());
                this.contextApp.getSocket().getOutputStream().flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void sendClear(boolean isIphone) {
        // The boolean is written as the text true or false.
        String str = "CLEAR\r\n" + isIphone+ "\r\n\r\n";
        startCommandService(str);
    }

    public void sendContent(String res, int w) {
        try {
            Socket socket = this.contextApp.getSocket();
            if (socket != null) {
                // The width line comes before the content. res is inserted as is, so any CRLF
                // inside it appears in the frame as sent.
                String str = "CONTENT\r\n" + w + "\r\n" + res + "\r\n\r\n";
                socket.getOutputStream().write(str.getBytes());
                socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendDraw(int color) {
        Log.d("TAG", "sendDRAW=" + color);
        try {
            Socket socket = this.contextApp.getSocket();
            if (socket != null) {
                String str = "DRAW\r\n" + color + "\r\n\r\n";
                socket.getOutputStream().write(str.getBytes());
                socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendEraser(boolean show) {
        String str = "ERASER\r\n" + show + "\r\n\r\n";
        startCommandService(str);
    }

    public void exitFileCast() {
        try {
            Socket socket = this.contextApp.getSocket();
            if (socket != null) {
                socket.getOutputStream().write("EXIT_FILE_CAST\r\n1\r\n\r\n".getBytes());
                socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendGyroscopeEvent(float x, float y, int action) {
        Socket socket = this.contextApp.getSocket();
        if (action == 2) {
            if (System.currentTimeMillis() - this.lastSendTime <= throttleMs) {
                return;
            }
            this.lastSendTime = System.currentTimeMillis();
        }
        if (socket != null) {
            try {
                String str = "GYROSCOPEEVENT\r\n" + x + "\r\n" + y + "\r\n" + action + "\r\n\r\n";
                socket.getOutputStream().write(str.getBytes());
                socket.getOutputStream().flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendKeyEvent(int code) {
        try {
            Socket socket = this.contextApp.getSocket();
            if (socket != null) {
                String str = "";
                // The frame name depends on the host type fixed at construction.
                if (this.isWdc20Device) {
                    str = "KEYEVENT_WDC20\r\n" + code + "\r\n\r\n";
                } else {
                    str = "KEYEVENT\r\n" + code + "\r\n\r\n";
                }
                socket.getOutputStream().write(str.getBytes());
                socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendMouseEnable(int code) {
        try {
            Socket socket = this.contextApp.getSocket();
            if (socket != null) {
                String str = "MOUSEENABLEEVENT\r\n" + code + "\r\n\r\n";
                socket.getOutputStream().write(str.getBytes());
                socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendPaintMsg(MotionEvent event) {
        int action = event.getAction();
        // Uses the first pointer only, scaled. Action, x and y share one space-separated line,
        // unlike the CRLF-separated fields of the other frames.
        float x = event.getX() * this.scaleX;
        float y = event.getY() * this.scaleY;
        try {
            Socket socket = this.contextApp.getSocket();
            if (socket != null) {
                OutputStream outputStream = socket.getOutputStream();
                outputStream.write(("PAINT_MSG\r\n" + action + " " + x + " " + y + "\r\n\r\n").getBytes());
                outputStream.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendPenStyle(int color, int style) {
        try {
            Socket socket = this.contextApp.getSocket();
            if (socket != null) {
                OutputStream outputStream = socket.getOutputStream();
                // Color and style go on separate CRLF lines, in that order.
                outputStream.write(("PEN_STYLE\r\n" + color + "\r\n" + style + "\r\n\r\n").getBytes());
                outputStream.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void requestServerInfo() {
        try {
            Socket socket = this.contextApp.getSocket();
            if (socket != null) {
                socket.getOutputStream().write("getServerInfo\r\n1\r\n\r\n".getBytes());
                socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void closeTurnOnQuad() {
        try {
            Socket socket = this.contextApp.getSocket();
            if (socket != null) {
                socket.getOutputStream().write("CLOSETURNONQUAD\r\n1\r\n\r\n".getBytes());
                socket.getOutputStream().flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
