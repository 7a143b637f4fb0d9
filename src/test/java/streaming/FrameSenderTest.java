package streaming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zalletia.belnenex.tvremote.GestureTracker;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FrameSenderTest {

    @Test
    public void aFrameCutByFrameSenderComesBackWholeThroughGestureTracker() {
        byte[] jpeg = new byte[5000];
        new Random(7).nextBytes(jpeg);
        List<byte[]> frames = new ArrayList<>();
        GestureTracker tracker = new GestureTracker();
        tracker.setFrameListener((flag, bos, newFrame, ip) -> frames.add(bos.toByteArray()));
        FrameSender sender = new FrameSender();
        int[] packets = {0};
        sender.setPacketCallback(data -> {
            packets[0]++;
            tracker.handlePacket(null, data);
        });

        sender.sendFrame(0, System.currentTimeMillis(), 41, 90, new byte[1450], jpeg);

        assertEquals(4, packets[0]);
        assertEquals(1, frames.size());
        assertArrayEquals(jpeg, frames.get(0));
    }
}
