/*
 * Stand-in for the TV receiver box (a device that cannot be had here). It listens on the box's
 * ports (UDP 48689 discovery, TCP 2012 control, TCP 8122 transfer), answers from its settings
 * and from what it is sent, and prints one line for every message it gets.
 * Run: mvn -q test-compile exec:java@box -Dexec.args="--name LivingRoomTV" (options: see README).
 */
package tvbox;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
    public String model = "PDP";
    public int serverVersion = 201;
    public String password = "";
    public String screenPassword = "";
    public int screenWidth = 1280;
    public int screenHeight = 720;
    public boolean fileSharable = true;
    public boolean touchable = true;
    public int controlPort = 2012;
    public int transferPort = 8122;
    public int speakerPort = 25123;
    public int discoveryPort = DISCOVERY_PORT;
    public File storage = new File(System.getProperty("java.io.tmpdir"), "tvbox");

    // what it was sent
    public volatile boolean quadOpen;
    public volatile int phoneHttpPort;
    public volatile String copyName = "";
    public volatile int copyPercent;
    public volatile String copyStatus = "";
    private final StringBuilder openImages = new StringBuilder();

    public final List<ControlHandler> handlers = new CopyOnWriteArrayList<>();
    public final List<Closeable> closeables = new CopyOnWriteArrayList<>();
    private final List<Thread> threads = new CopyOnWriteArrayList<>();
    public volatile Consumer<DatagramPacket> datagramHandler;
    public final List<String> lines = new CopyOnWriteArrayList<>();

    private volatile boolean running;

    public TvBox() {
        handlers.add(new CastParts(this));
        handlers.add(new RemoteParts(this));
    }

    public static void main(String[] args) throws Exception {
        TvBox box = new TvBox();
        for (int i = 0; i + 1 < args.length; i += 2) {
            box.option(args[i], args[i + 1]);
        }
        box.start();
        box.log("box " + box.name + " on " + box.host + " control " + box.controlPort + " sn=0x" + box.features);
        Thread.currentThread().join();
    }

    public void option(String key, String value) {
        switch (key) {
            case "--host": host = value; break;
            case "--name": name = value; break;
            case "--features": features = value.startsWith("0x") ? value.substring(2) : value; break;
            case "--model": model = value; break;
            case "--server-version": serverVersion = Integer.parseInt(value); break;
            case "--password": password = value; break;
            case "--screen-password": screenPassword = value; break;
            case "--screen": {
                String[] wh = value.split("x");
                screenWidth = Integer.parseInt(wh[0]);
                screenHeight = Integer.parseInt(wh[1]);
                break;
            }
            case "--file-sharable": fileSharable = Boolean.parseBoolean(value); break;
            case "--touchable": touchable = Boolean.parseBoolean(value); break;
            case "--port": controlPort = Integer.parseInt(value); break;
            case "--storage": storage = new File(value); break;
            default: throw new IllegalArgumentException("unknown option " + key);
        }
    }

    public void log(String line) {
        lines.add(line);
        System.out.println(line);
    }

    /** Waits up to ms for a printed line that starts with prefix; returns it or null. */
    public String await(String prefix, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            for (String line : lines) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    public void start() throws IOException {
        running = true;
        InetAddress address = InetAddress.getByName(host);
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(address, discoveryPort));
        closeables.add(udp);
        thread(() -> discovery(udp));
        ServerSocket control = new ServerSocket(controlPort, 50, address);
        controlPort = control.getLocalPort();
        closeables.add(control);
        thread(() -> accept(control, this::control));
        ServerSocket transfer = new ServerSocket(transferPort, 50, address);
        transferPort = transfer.getLocalPort();
        closeables.add(transfer);
        thread(() -> accept(transfer, this::transfer));
        for (ControlHandler h : handlers) {
            h.start(this);
        }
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
        // A closed socket frees its port only once the thread that waits on it has woken and ended.
        for (Thread t : threads) {
            try {
                t.join(1000);
            } catch (InterruptedException ignored) {
            }
        }
        threads.clear();
    }

    public void thread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        threads.add(t);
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

    // UDP: "FindECloudBox" after a 20-byte header gets ECloudBox:<name>:<port>:<speakerPort>:x:sn=0x<features>
    private void discovery(DatagramSocket udp) {
        byte[] buf = new byte[65536];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
                String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1);
                if (p.getLength() >= 33 && text.startsWith("FindECloudBox", 20)) {
                    log(discoveryPort + " FindECloudBox from " + p.getAddress().getHostAddress() + ":" + p.getPort());
                    byte[] reply = ("ECloudBox:" + name + ":" + controlPort + ":" + speakerPort + ":x:sn=0x" + features)
                            .getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                    continue;
                }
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

    // TCP 2012: requests "<COMMAND>\r\n<field>\r\n...\r\n\r\n", each answered in one write
    private void control(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        String peer = socket.getInetAddress().getHostAddress();
        byte[] buf = new byte[65536];
        StringBuilder pending = new StringBuilder();
        int n;
        while ((n = in.read(buf)) > 0) {
            pending.append(new String(buf, 0, n, StandardCharsets.UTF_8));
            int end;
            while ((end = pending.indexOf("\r\n\r\n")) >= 0) {
                String request = pending.substring(0, end);
                pending.delete(0, end + 4);
                List<String> fields = new ArrayList<>(Arrays.asList(request.split("\r\n")));
                String command = fields.remove(0);
                log(controlPort + " " + command + (fields.isEmpty() ? "" : " " + String.join(" ", fields)));
                boolean done = false;
                for (ControlHandler h : handlers) {
                    if (h.handle(this, command, fields, out)) {
                        done = true;
                        break;
                    }
                }
                if (!done) {
                    answer(peer, command, fields, out);
                }
            }
        }
    }

    private void answer(String peer, String command, List<String> fields, OutputStream out) throws IOException {
        String field = fields.isEmpty() ? "" : fields.get(0);
        String reply = null;
        switch (command) {
            case "getFeatures":
                reply = "server_features:sn=0x" + features;
                break;
            case "getServerInfo":
                reply = "{\"deviceModel\":\"" + model + "\",\"deviceName\":\"" + name + "\",\"isQuadOpen\":" + quadOpen
                        + ",\"serverVersion\":\"" + serverVersion + "\",\"pinCode\":\"" + password + "\"}";
                break;
            case "getClientAbility":
                int bits = (int) Long.parseLong(features, 16);
                reply = "{\"serverName\":\"" + name + "\",\"fileSharable\":" + fileSharable + ",\"touchable\":" + touchable
                        + ",\"tvMirrorHD\":" + (((bits >> 21) & 1) == 1) + "}";
                break;
            case "GETPASSWORDCONFIG":
                reply = password.isEmpty() ? "nopass" : "password";
                break;
            case "CHECKPASSWORD":
                reply = field.equals(password) ? "success" : "failed";
                break;
            case "checkScreenPwd":
                reply = field.equals(screenPassword) ? "1" : "0";
                break;
            case "GETFBINFO":
                reply = screenWidth + "\r\n" + screenHeight;
                break;
            case "CopyControl":
                reply = "getCopyProgress\r\n" + copyName + "\r\n" + copyPercent + "\r\n" + copyStatus + "\r\n";
                break;
            case "TURNONQUAD":
                quadOpen = true;
                break;
            case "CLOSETURNONQUAD":
                quadOpen = false;
                break;
            case "auth": {
                String[] parts = field.split(" ");
                phoneHttpPort = Integer.parseInt(parts[parts.length - 2]);
                break;
            }
            case "Openfile":
            case "Savefile": {
                String[] parts = field.split(" ");
                boolean save = command.equals("Savefile");
                thread(() -> fetch(peer, parts[1], save));
                break;
            }
            case "OpenImages": {
                // pieces i of n: the folder, the storage root, the first shown, the names as "[a, b]", all encoded
                openImages.append(String.join("\r\n", fields.subList(2, fields.size())));
                if (Integer.parseInt(field) == Integer.parseInt(fields.get(1)) - 1) {
                    String[] parts = openImages.toString().split("\r\n");
                    openImages.setLength(0);
                    String names = parts[3].substring(3, parts[3].length() - 3);
                    thread(() -> Arrays.stream(names.split("%2C%20")).forEach(n -> fetch(peer, parts[0] + "/" + n, false)));
                }
                break;
            }
            default:
                break;
        }
        if (reply != null) {
            out.write(reply.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    // Gets the file from the phone's HTTP server; a saved file goes to storage with copy progress.
    private void fetch(String peer, String encodedPath, boolean save) {
        String path = URLDecoder.decode(encodedPath.replace("+", "%2B"), StandardCharsets.UTF_8);
        String fileName = new File(path).getName();
        if (save) {
            copyName = fileName;
            copyPercent = 0;
            copyStatus = "C";
        }
        long size = 0;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + peer + ":" + phoneHttpPort + encodedPath).openConnection();
            long total = c.getContentLengthLong();
            Files.createDirectories(storage.toPath());
            try (InputStream in = c.getInputStream();
                 OutputStream out = save ? new FileOutputStream(new File(storage, fileName)) : OutputStream.nullOutputStream()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    size += n;
                    if (save && total > 0) {
                        copyPercent = (int) (size * 100 / total);
                    }
                }
            }
            log("http " + (save ? "saved " : "fetched ") + path + " " + size);
            if (save) {
                copyPercent = 100;
                copyStatus = "T";
            }
        } catch (IOException e) {
            log("http failed " + path + " " + e);
            if (save) {
                copyStatus = "E";
            }
        }
    }

    // TCP 8122: raw messages with no terminator, which may arrive joined
    private void transfer(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            String text = new String(buf, 0, n, StandardCharsets.UTF_8);
            for (String message : text.split("(?=sayHi#|heartbeat#|needCheckScreenPwd#|disconnect#|reportOp#)")) {
                if (message.isEmpty()) {
                    continue;
                }
                log(transferPort + " " + message);
                if (message.startsWith("needCheckScreenPwd#")) {
                    out.write(("needCheckScreenPwd#" + (screenPassword.isEmpty() ? 0 : 1)).getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        }
    }
}
