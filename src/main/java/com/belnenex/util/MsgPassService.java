package com.belnenex.util;

import android.app.IntentService;
import android.content.Intent;

import com.zalletia.belnenex.ContextApp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Writes the already framed "command" extra to the box's control socket, off the main thread.
 */
public class MsgPassService extends IntentService {

    public MsgPassService() {
        super("MsgPassService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String command = intent == null ? null : intent.getStringExtra("command");
        Socket socket = ((ContextApp) getApplication()).getSocket();
        if (command == null || socket == null) {
            return;
        }
        try {
            OutputStream out = socket.getOutputStream();
            out.write(command.getBytes());
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
