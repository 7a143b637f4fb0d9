/*
 * Stand-in for the TV receiver box (a device that cannot be had here). It listens on the box's
 * ports (UDP 48689 discovery, TCP 2012 control, TCP 8122 transfer), answers from its settings
 * and prints one line for every message it gets. Run: mvn -q exec:java@box (see README).
 */
package tvbox;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class TvBox {
    public static final int DISCOVERY_PORT = 48689;

    // settings
    public String host = "127.0.0.1";
    public String name = "TvBox";
    public String features = "00210101";
    public int controlPort = 2012;
    public int transferPort = 8122;
    public int speakerPort = 25123;
    public int discoveryPort = DISCOVERY_PORT;

    public final List<ControlHandler> handlers = new CopyOnWriteArrayList<>();
    public final List<Closeable> closeables = new CopyOnWriteArrayList<>();
    public volatile Consumer<DatagramPacket> datagramHandler;
    public final List<String> lines = new CopyOnWriteArrayList<>();

    private volatile boolean running;

    public TvBox() {
    }

    public static void main(String[] args) throws Exception {
        TvBox box = new TvBox();
        for (int i = 0; i + 1 < args.length; i += 2) {
            box.option(args[i], args[i + 1]);
        }
        box.start();
        box.log("box " + box.name + " on " + box.host);
    }

    public void option(String key, String value) {
        switch (key) {
            case "--host": host = value; break;
            case "--name": name = value; break;
            case "--features": features = value.startsWith("0x") ? value.substring(2) : value; break;
            default: throw new IllegalArgumentException("unknown option " + key);
        }
    }

    public void log(String line) {
        lines.add(line);
        System.out.println(line);
    }

    public void start() throws IOException {
        running = true;
        InetAddress address = InetAddress.getByName(host);
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(address, discoveryPort));
        closeables.add(udp);
        thread(() -> discovery(udp));
        ServerSocket control = new ServerSocket(controlPort, 50, address);
        closeables.add(control);
        thread(() -> accept(control, this::control));
    }

    public void stop() {
        running = false;
        for (Closeable c : closeables) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        closeables.clear();
    }

    void thread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    interface Session {
        void run(Socket socket) throws IOException;
    }

    private void accept(ServerSocket server, Session session) {
        while (running) {
            try {
                Socket s = server.accept();
                closeables.add(s);
                thread(() -> {
                    try {
                        session.run(s);
                    } catch (IOException ignored) {
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private void discovery(DatagramSocket udp) {
        byte[] buf = new byte[65536];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
            } catch (IOException e) {
                return;
            }
            Consumer<DatagramPacket> h = datagramHandler;
            if (h != null) {
                h.accept(p);
            } else {
                log(discoveryPort + " datagram " + p.getLength());
            }
        }
    }

    private void control(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) {
            String text = new String(buf, 0, n, StandardCharsets.UTF_8);
            for (String request : text.split("\r\n\r\n")) {
                List<String> parts = new ArrayList<>(Arrays.asList(request.split("\r\n")));
                String command = parts.remove(0);
                boolean done = false;
                for (ControlHandler h : handlers) {
                    if (h.handle(this, command, parts, out)) {
                        done = true;
                        break;
                    }
                }
                if (!done) {
                    log(controlPort + " " + command + (parts.isEmpty() ? "" : " " + String.join(" ", parts)));
                }
            }
        }
    }
}
