package l3;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;

/**
 * A byte buffer with separate reader and writer indexes; y_2 wraps one and hands every call on.
 */
public abstract class e_2 implements Comparable<e_2> {
    public abstract e_2 A(int index, byte[] bytes, int offset, int length);
    public abstract int B(int index);
    public abstract long C(int index);
    public abstract short D(int index);
    public abstract long E(int index);
    public abstract boolean F();
    public abstract boolean G();
    public abstract ByteBuffer H(int index, int length);
    public abstract boolean I();
    public abstract boolean J();
    public abstract long K();
    public abstract ByteBuffer L();
    public abstract int N();
    public abstract ByteBuffer[] O();
    public abstract ByteBuffer[] P(int index, int length);
    public abstract ByteOrder Q();
    public abstract int R(GatheringByteChannel channel, int length) throws IOException;
    public abstract int S();
    public abstract int T();
    public abstract e_2 U(int value);
    public abstract e_2 X(int index, e_2 buffer, int offset, int length);
    public abstract e_2 Y(int index, byte[] bytes, int offset, int length);
    public abstract e_2 Z(int index, int value);
    public abstract boolean a();
    public abstract int b0();
    public abstract int c0(ScatteringByteChannel channel, int length) throws IOException;
    public abstract e_2 d0(ByteBuffer buffer);
    public abstract e_2 e0(e_2 buffer);
    public abstract e_2 f0(e_2 buffer, int offset, int length);
    public abstract byte[] g();
    public abstract e_2 g0(byte[] bytes, int offset, int length);
    public abstract int h();
    public abstract int h0();
    public abstract int j();
    public abstract e_2 r();
    public abstract byte v(int index);
    public abstract e_2 x(int index, e_2 buffer, int offset, int length);
}
