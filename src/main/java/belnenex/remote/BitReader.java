/*
 * Reads a most-significant-bit-first bit stream from a ByteBuffer, beginning at its current
 * position. curInt holds the current 32-bit word, shifted left so that the next unread bit sits in
 * bit 31, and nBit counts the bits already taken from it. readBit and readBits refill curInt
 * through readInt once all 32 bits are used. readInt falls back to readRemainingInt when fewer
 * than four bytes are left.
 */
package belnenex.remote;

import java.nio.ByteBuffer;

public class BitReader {
    
	private ByteBuffer buf;
	private int startPos;
    protected int curInt;
    protected int nBit;
 
    public BitReader(ByteBuffer buf) {
        this.buf = buf;
        startPos = buf.position();
    	curInt = readInt();
        nBit = 0;
    }
    
    // Reads the last (fewer than four) bytes, left-aligned in the returned int.
    private int readRemainingInt() {
        int result = 0;
        // Setting nBit to 32 minus the valid bit count makes the next refill come after exactly
        // those bits: with 2 bytes left, nBit becomes 16, and 16 more reads bring it to 32.
        nBit -= (buf.remaining() << 3);
        if (buf.hasRemaining()) {
        	result |= (((int) buf.get()) & 0xff);
        }
        result <<= 8;
        if (buf.hasRemaining()) {
        	result |= (((int) buf.get()) & 0xff);
        }
        result <<= 8;
        if (buf.hasRemaining()) {
            result |= (((int) buf.get()) & 0xff);
        }
        result <<= 8;
        if (buf.hasRemaining()) {
            result |= (((int) buf.get()) & 0xff);
        }
        return result;
    }

    public int readBit() {
        int bit = (curInt >>> 31);
        curInt <<= 1;
        nBit++;
        if (nBit == 32)
            curInt = readInt();
        return bit;
    }


    public final int readInt() {
    	if (buf.remaining() >= 4) {
	    	// Subtracting 32 is what brings nBit back from 32 to 0 when readBit or readBits
	    	// triggers the refill.
	    	nBit -= 32;
	        int result = ((((int) buf.get()) & 0xff) << 24);
	        result |= ((((int) buf.get()) & 0xff) << 16);
	        result |= ((((int) buf.get()) & 0xff) << 8);
	        result |= (((int) buf.get()) & 0xff);
	    	return  result;
    	} else {
    		return readRemainingInt();
    	}
    }

    public int readBits(int n) {
        if (n > 32)
            throw new IllegalArgumentException("Can not read more then 32 bit");
        int dst = 0;
        // The read would run past the current word, so the bits still left in it are taken first.
        // With nBit 28 and n 8, n becomes 4, the top 4 bits come from curInt >>> 28 and are
        // shifted up by 4, and the last 4 come from the refilled word.
        if (n + nBit > 31) {
            n -= (32 - nBit);
            dst |= (curInt >>> nBit) << n;
            nBit = 32;
            curInt = readInt();
        }

        // This guard is needed because Java masks shift distances, so curInt >>> 32 would return
        // the whole word instead of 0.
        if (n != 0) {
            dst |= curInt >>> (32 - n);
            curInt <<= n;
            nBit += n;
        }

        return dst;
    }
}
