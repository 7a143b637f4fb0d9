/*
 * Runs a NanoHTTPD server for the life of the service and starts it in onCreate. Every request
 * goes to serveFile, which sends a file's bytes, an HTML list of a folder's entries, or a 404. The
 * binder lets clients query the state and port, restart the server and change the folder served at
 * "/". startServer is synchronized because both onCreate and binder calls reach it.
 */
package com.zalletia.belnenex;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * The phone's HTTP file server on ContextApp.getLocalPort(): the box fetches the files that
 * Openfile/Savefile name by their URL-encoded absolute path; a folder gets a list of links.
 * Bound through RemoteService (descriptor IHttpServer) for its port.
 */
public class WebServer extends Service {

    private ContextApp app;
    private NanoHTTPD server;
    private String rootDir;

    private final RemoteService.Stub binder = new RemoteService.Stub() {
        public boolean isRunning() {
            return server != null && server.isAlive();
        }

        public int getPort() {
            // 0 stands for "no server listening".
            return isRunning() ? server.getListeningPort() : 0;
        }

        public void start() {
            startServer();
        }

        public void setRootDir(String dir) {
            // This only changes what "/" maps to; every other URI is still read as an absolute
            // path.
            rootDir = dir;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        app = (ContextApp) getApplication();
        rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        startServer();
    }

    private synchronized void startServer() {
        // A running server is kept, so repeated start calls never bind a second one.
        if (server != null && server.isAlive()) {
            return;
        }
        server = new NanoHTTPD(app.getLocalPort()) {
            @Override
            public Response serve(IHTTPSession session) {
                return serveFile(session.getUri());
            }
        };
        try {
            // The second argument makes the server's threads daemon threads.
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            // Stores the port the server actually listens on, so ContextApp and getPort agree.
            app.setLocalPort(server.getListeningPort());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private NanoHTTPD.Response serveFile(String uri) {
        // Any URI other than "/" is taken as an absolute filesystem path. This matches the hrefs
        // below, which are made from absolute paths.
        File file = new File("/".equals(uri) ? rootDir : uri);
        try {
            if (file.isFile()) {
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK,
                        MimeTypeHelper.getMimeType(file.getPath()), new FileInputStream(file), file.length());
            }
            // listFiles returns null for a missing path or one that is not a readable folder, so
            // those fall through to 404.
            File[] children = file.listFiles();
            if (children != null) {
                StringBuilder page = new StringBuilder("<html><body>");
                for (File child : children) {
                    // The href is percent-encoded by UrlCodec and the visible name is
                    // HTML-escaped, so names with spaces or '<' survive.
                    page.append("<a href=\"").append(UrlCodec.encodePath(child.getAbsolutePath())).append("\">")
                            .append(TextUtils.htmlEncode(child.getName())).append("</a><br>");
                }
                return NanoHTTPD.newFixedLengthResponse(page.append("</body></html>").toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not found");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if (server != null) {
            // This releases the port when the service is destroyed.
            server.stop();
        }
        super.onDestroy();
    }
}
