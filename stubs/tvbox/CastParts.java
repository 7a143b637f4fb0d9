/*
 * Stand-in for the TV receiver box (a device that cannot be had here): its casting parts. On the
 * control port it takes the cast session ("Cast request" is answered "Cast accept"; endCast()
 * ends it by closing that connection) and the camera live view ("ScreenCap start" is answered
 * "ScreenCap ready"). It reassembles the camera frames that arrive on UDP 48689 and prints each
 * frame's size, and counts and prints the mirror video packets (TCP 8124, 4-byte length before
 * each) and the sound packets (UDP speakerPort: mirror sound and microphone).
 */
package tvbox;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class CastParts implements ControlHandler {
    public int videoPort = 8124;
    private final TvBox box;
    private volatile OutputStream castSession;
    private int frameIndex = -1;
    private byte[] frame;
    private int received;
    private final AtomicInteger videoCount = new AtomicInteger();
    private final AtomicInteger audioCount = new AtomicInteger();

    public CastParts(TvBox box) {
        this.box = box;
        box.datagramHandler = this::cameraPacket;
    }

    @Override
    public void start(TvBox box) throws IOException {
        InetAddress address = InetAddress.getByName(box.host);
        ServerSocket video = new ServerSocket(videoPort, 50, address);
        videoPort = video.getLocalPort();
        box.closeables.add(video);
        box.thread(() -> acceptVideo(video));
        DatagramSocket audio = new DatagramSocket(new InetSocketAddress(address, box.speakerPort));
        box.speakerPort = audio.getLocalPort();
        box.closeables.add(audio);
        box.thread(() -> receiveAudio(audio));
    }

    @Override
    public boolean handle(TvBox box, String command, List<String> fields, OutputStream reply) throws IOException {
        String field = fields.isEmpty() ? "" : fields.get(0);
        if (command.equals("Cast") && field.equals("request")) {
            castSession = reply;
            reply.write("Cast\r\naccept\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            reply.flush();
            return true;
        }
        if (command.equals("ScreenCap") && field.equals("start")) {
            reply.write("ScreenCap\r\nready\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            reply.flush();
        }
        return command.equals("ScreenCap") || command.equals("Cast");
    }

    /** Ends the cast session from the box's side. */
    public void endCast() throws IOException {
        OutputStream session = castSession;
        castSession = null;
        if (session != null) {
            session.close();
        }
    }

    // Camera frame pieces: int 1, flag, frameIndex, long time, orientation, total, offset, length
    private void cameraPacket(DatagramPacket p) {
        ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength());
        if (p.getLength() < 36 || b.getInt(0) != 1) {
            box.log(box.discoveryPort + " datagram " + p.getLength());
            return;
        }
        int index = b.getInt(8);
        int total = b.getInt(24);
        int offset = b.getInt(28);
        int length = b.getInt(32);
        if (index != frameIndex || frame == null || frame.length != total) {
            frameIndex = index;
            frame = new byte[total];
            received = 0;
        }
        System.arraycopy(p.getData(), 36, frame, offset, length);
        received += length;
        if (received == total) {
            String size;
            try {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(frame));
                size = image == null ? " not an image" : " " + image.getWidth() + "x" + image.getHeight();
            } catch (IOException e) {
                size = " " + e;
            }
            box.log(box.discoveryPort + " camera frame " + index + " " + total + " bytes" + size
                    + " rotate " + b.getInt(20));
        }
    }

    private void acceptVideo(ServerSocket server) {
        while (true) {
            Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                return;
            }
            box.closeables.add(s);
            box.thread(() -> {
                try (DataInputStream in = new DataInputStream(s.getInputStream())) {
                    while (true) {
                        int length = in.readInt();
                        in.skipNBytes(length);
                        box.log(videoPort + " video #" + videoCount.incrementAndGet() + " " + length + " bytes");
                    }
                } catch (IOException ignored) {
                }
            });
        }
    }

    private void receiveAudio(DatagramSocket socket) {
        byte[] buf = new byte[2048];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                return;
            }
            if (p.getLength() > 12) {
                box.log(box.speakerPort + " audio #" + audioCount.incrementAndGet() + " " + (p.getLength() - 12) + " bytes");
            }
        }
    }
}
