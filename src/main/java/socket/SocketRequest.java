package socket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A one-way message to the TV, sent as one UDP datagram to host:port; nothing is read back.
 */
public abstract class SocketRequest {

    private String host;
    private int port;

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    protected abstract byte[] toBytes();

    public void send() {
        byte[] data = toBytes();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
