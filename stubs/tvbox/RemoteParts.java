/*
 * Stand-in for the TV receiver box (a device that cannot be had here): its TV remote parts. On
 * the control port it answers GETAPPINFOSEVNET from its own app list, starts (STARTAPPEVNET) and
 * uninstalls (uninstallApp, user apps only) those apps, and starts and stops the TV mirror
 * (TVMirrorStart / TVMirrorStop). A getScreenCap request on UDP 48689 is answered with its drawn
 * screen as one JPEG frame in 1450-byte datagrams. On TCP mirrorPort it streams the drawn screen
 * as H.264 (Annex-B, encoded with JCodec) while the mirror is on. It prints the sensor commands
 * that arrive on UDP sensorPort.
 */
package tvbox;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

public class RemoteParts implements ControlHandler {

    /** An installed app; versionCode 0 marks one the user may uninstall. */
    public static class App {
        public final String packageName;
        public final String label;
        public final int versionCode;

        public App(String packageName, String label, int versionCode) {
            this.packageName = packageName;
            this.label = label;
            this.versionCode = versionCode;
        }
    }

    public final List<App> apps = new CopyOnWriteArrayList<>();
    public int sensorPort = 12305;
    public int mirrorPort = 8125;
    public volatile String foreground = "Home";
    private volatile boolean mirroring;
    private final TvBox box;
    private final AtomicInteger screens = new AtomicInteger();

    public RemoteParts(TvBox box) {
        this.box = box;
        apps.add(new App("com.tvbox.settings", "Settings", 1));
        apps.add(new App("com.tvbox.browser", "Browser", 0));
        apps.add(new App("com.tvbox.player", "Video Player", 0));
    }

    @Override
    public void start(TvBox box) throws IOException {
        InetAddress address = InetAddress.getByName(box.host);
        DatagramSocket sensors = new DatagramSocket(new InetSocketAddress(address, sensorPort));
        box.closeables.add(sensors);
        box.thread(() -> receiveSensors(sensors));
        ServerSocket mirror = new ServerSocket(mirrorPort, 50, address);
        mirrorPort = mirror.getLocalPort();
        box.closeables.add(mirror);
        box.thread(() -> acceptMirror(mirror));
        Consumer<DatagramPacket> next = box.datagramHandler;
        box.datagramHandler = p -> {
            if (isScreenRequest(p)) {
                sendScreen(p);
            } else if (next != null) {
                next.accept(p);
            } else {
                box.log(box.discoveryPort + " datagram " + p.getLength());
            }
        };
    }

    @Override
    public boolean handle(TvBox box, String command, List<String> fields, OutputStream reply) throws IOException {
        String field = fields.isEmpty() ? "" : fields.get(0);
        switch (command) {
            case "GETAPPINFOSEVNET":
                reply.write(appList());
                reply.flush();
                return true;
            case "STARTAPPEVNET":
                App app = find(field);
                if (app != null) {
                    foreground = app.label;
                }
                box.log(app != null ? "app started " + app.label : "no app " + field);
                return true;
            case "uninstallApp":
                App old = find(field);
                if (old != null && old.versionCode == 0) {
                    apps.remove(old);
                    box.log("app uninstalled " + old.label);
                } else {
                    box.log("app kept " + field);
                }
                return true;
            case "TVMirrorStart":
                mirroring = true;
                return true;
            case "TVMirrorStop":
                mirroring = false;
                return true;
            default:
                return false;
        }
    }

    private App find(String packageName) {
        for (App app : apps) {
            if (app.packageName.equals(packageName)) {
                return app;
            }
        }
        return null;
    }

    // little-endian: int total (counting itself), then per app package, label, icon url,
    // version (length 4) and icon PNG, each after its int length
    private byte[] appList() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (App app : apps) {
            field(body, app.packageName.getBytes(StandardCharsets.UTF_8));
            field(body, app.label.getBytes(StandardCharsets.UTF_8));
            field(body, new byte[0]);
            field(body, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(app.versionCode).array());
            BufferedImage icon = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = icon.createGraphics();
            g.setColor(new Color(app.packageName.hashCode() | 0x404040));
            g.fillRect(0, 0, 48, 48);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(icon, "png", png);
            field(body, png.toByteArray());
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(body.size() + 4).array());
        body.writeTo(all);
        return all.toByteArray();
    }

    private static void field(ByteArrayOutputStream out, byte[] data) throws IOException {
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).array());
        out.write(data);
    }

    private BufferedImage drawScreen(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x1A237E));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, height / 12));
        g.drawString(box.name + " #" + screens.incrementAndGet(), width / 10, height / 3);
        g.drawString(foreground, width / 10, height * 2 / 3);
        g.dispose();
        return image;
    }

    // 50 bytes: int 26 (1026 from a WDC20 phone) ... "getScreenCap" at offset 20
    private static boolean isScreenRequest(DatagramPacket p) {
        ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength());
        return p.getLength() == 50 && (b.getInt(0) == 26 || b.getInt(0) == 1026)
                && new String(p.getData(), 20, 12, StandardCharsets.ISO_8859_1).equals("getScreenCap");
    }

    // the frame header GestureTracker reads: int 1, flag, frameIndex, long time, orientation,
    // total length, offset, piece length
    private void sendScreen(DatagramPacket request) {
        try (DatagramSocket out = new DatagramSocket()) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(drawScreen(box.screenWidth, box.screenHeight), "jpg", jpeg);
            byte[] data = jpeg.toByteArray();
            int index = screens.get();
            int pieces = 0;
            for (int offset = 0; offset < data.length; offset += 1414) {
                int length = Math.min(1414, data.length - offset);
                ByteBuffer b = ByteBuffer.allocate(36 + length);
                b.putInt(1).putInt(0).putInt(index).putLong(System.currentTimeMillis()).putInt(0)
                        .putInt(data.length).putInt(offset).putInt(length).put(data, offset, length);
                out.send(new DatagramPacket(b.array(), b.capacity(), request.getSocketAddress()));
                pieces++;
            }
            box.log(box.discoveryPort + " getScreenCap " + data.length + " bytes in " + pieces + " packets");
        } catch (IOException e) {
            box.log(box.discoveryPort + " getScreenCap failed " + e);
        }
    }

    private void receiveSensors(DatagramSocket socket) {
        byte[] buf = new byte[1024];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                return;
            }
            ByteBuffer b = ByteBuffer.wrap(buf, 0, p.getLength());
            StringBuilder line = new StringBuilder(sensorPort + " sensor " + b.getInt());
            if (p.getLength() >= 20) {
                line.append(" type ").append(b.getInt()).append(" time ").append(b.getLong());
                List<Float> values = new ArrayList<>();
                for (int n = b.getInt(); n > 0; n--) {
                    values.add(b.getFloat());
                }
                line.append(" ").append(values);
            }
            box.log(line.toString());
        }
    }

    private void acceptMirror(ServerSocket server) {
        while (true) {
            try {
                Socket s = server.accept();
                box.closeables.add(s);
                box.thread(() -> streamMirror(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    // waits for TVMirrorStart, then sends a frame of the drawn screen every 100 ms until
    // TVMirrorStop, and closes the connection
    private void streamMirror(Socket socket) {
        int width = box.screenWidth / 2 & ~15;
        int height = box.screenHeight / 2 & ~15;
        int frames = 0;
        try (Socket s = socket; OutputStream out = s.getOutputStream()) {
            while (!mirroring) {
                if (s.isClosed()) {
                    return;
                }
                Thread.sleep(20);
            }
            H264Encoder encoder = H264Encoder.createH264Encoder();
            Picture rgb = Picture.create(width, height, ColorSpace.RGB);
            Picture yuv = Picture.create(width, height, ColorSpace.YUV420J);
            ByteBuffer buf = ByteBuffer.allocate(width * height * 3);
            while (mirroring) {
                BufferedImage image = drawScreen(width, height);
                byte[] px = rgb.getPlaneData(0);
                for (int i = 0, y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int c = image.getRGB(x, y);
                        px[i++] = (byte) (((c >> 16) & 0xFF) - 128);
                        px[i++] = (byte) (((c >> 8) & 0xFF) - 128);
                        px[i++] = (byte) ((c & 0xFF) - 128);
                    }
                }
                ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J).transform(rgb, yuv);
                buf.clear();
                ByteBuffer frame = encoder.encodeFrame(yuv, buf).getData();
                out.write(frame.array(), frame.arrayOffset() + frame.position(), frame.remaining());
                out.flush();
                frames++;
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            box.log(mirrorPort + " mirror failed " + e);
        }
        box.log(mirrorPort + " mirror sent " + frames + " frames");
    }
}
