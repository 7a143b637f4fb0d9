package socket;

import android.hardware.SensorEvent;

import java.nio.ByteBuffer;

/**
 * A sensor command for the TV: big-endian int command (257 sample, 258/259 accelerometer on/off,
 * 260/261 gyroscope on/off). A sample adds int sensor type, long timestamp (ns), int value count
 * and the float values.
 */
public class SocketCommandRequest extends SocketRequest {

    private final int command;
    private SensorEvent event;

    public SocketCommandRequest(int command) {
        this.command = command;
    }

    public void setSensorEvent(SensorEvent event) {
        this.event = event;
    }

    @Override
    protected byte[] toBytes() {
        if (event == null) {
            return ByteBuffer.allocate(4).putInt(command).array();
        }
        ByteBuffer buf = ByteBuffer.allocate(20 + 4 * event.values.length);
        buf.putInt(command).putInt(event.sensor.getType()).putLong(event.timestamp).putInt(event.values.length);
        for (float v : event.values) {
            buf.putFloat(v);
        }
        return buf.array();
    }
}
