/*
 * Tests how GestureTracker rebuilds JPEG frames sent in pieces over datagrams. Each piece carries
 * a frame index, the frame's total length, the piece's offset and length, then the bytes. The
 * frame goes to the listener once all its bytes are in. Plain JUnit is used, with no Robolectric.
 */
package com.zalletia.belnenex.tvremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class GestureTrackerTest {
    private final List<byte[]> frames = new ArrayList<>();
    private final GestureTracker tracker = new GestureTracker();

    {
        // Records the bytes of each frame the tracker hands on, in order.
        tracker.setFrameListener((flag, bos, newFrame, ip) -> frames.add(bos.toByteArray()));
    }

    // one datagram in the reused 1450-byte buffer, as the mirror screen receives it
    private void piece(byte[] buffer, int index, byte[] jpeg, int offset) {
        // Each piece is MAX_PAYLOAD bytes, or whatever remains of the JPEG after offset.
        int length = Math.min(GestureTracker.MAX_PAYLOAD, jpeg.length - offset);
        // Header: int 1, int 0, the frame index, long 0, int 0, then total length, offset and
        // piece length, which is 36 bytes before the data. The buffer is not cleared, so bytes
        // from earlier pieces stay after the data.
        ByteBuffer.wrap(buffer).putInt(1).putInt(0).putInt(index).putLong(0).putInt(0)
                .putInt(jpeg.length).putInt(offset).putInt(length).put(jpeg, offset, length);
        tracker.handlePacket("127.0.0.1", buffer);
    }

    private static byte[] jpeg(int size, int seed) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // A repeating pattern per seed, so two frames of different seeds differ byte for byte.
            data[i] = (byte) (i * seed);
        }
        return data;
    }

    // pieces that arrive out of order
    @Test
    public void handsOnAWholeFrameFromItsPieces() {
        byte[] buffer = new byte[1450];
        byte[] jpeg = jpeg(4000, 7);
        // The test expects three pieces at offsets 0, MAX_PAYLOAD and 2 × MAX_PAYLOAD to cover all
        // 4000 bytes. The last piece is sent first, and no frame may appear until the middle one
        // arrives.
        piece(buffer, 5, jpeg, 2 * GestureTracker.MAX_PAYLOAD);
        piece(buffer, 5, jpeg, 0);
        assertEquals(0, frames.size());
        piece(buffer, 5, jpeg, GestureTracker.MAX_PAYLOAD);
        assertEquals(1, frames.size());
        assertArrayEquals(jpeg, frames.get(0));
    }

    // a frame that lost a piece
    @Test
    public void dropsAnIncompleteFrameWhenANewerOneArrives() {
        byte[] buffer = new byte[1450];
        byte[] first = jpeg(3000, 3);
        byte[] second = jpeg(2000, 5);
        piece(buffer, 1, first, 0);
        // Frame 1 got only its first piece, and its 3000 bytes need more. Frame 2's arrival drops
        // it, so only frame 2's 2000 bytes, sent in two pieces, are handed on.
        piece(buffer, 2, second, 0);
        piece(buffer, 2, second, GestureTracker.MAX_PAYLOAD);
        assertEquals(1, frames.size());
        assertArrayEquals(second, frames.get(0));
    }
}
