/*
 * Declares the abstract operations of a byte buffer type that can be ordered against other
 * buffers; no behavior lives here, so any concrete subclass, such as WrappedByteBuf, must
 * implement every method. The signatures take absolute indexes, byte arrays or other buffers with
 * offset and length, NIO ByteBuffers, and gathering or scattering channels.
 */
package l3;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;

/**
 * A byte buffer with separate reader and writer indexes; WrappedByteBuf wraps one and hands
 * every call on.
 */
public abstract class ByteBuf implements Comparable<ByteBuf> {
    /**
     * Methods that return ByteBuf allow chained calls; WrappedByteBuf returns itself from these.
     */
    public abstract ByteBuf A(int index, byte[] bytes, int offset, int length);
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
    /**
     * The two channel methods declare IOException, so callers must handle I/O failure.
     */
    public abstract int R(GatheringByteChannel channel, int length) throws IOException;
    public abstract int S();
    public abstract int T();
    public abstract ByteBuf U(int value);
    public abstract ByteBuf X(int index, ByteBuf buffer, int offset, int length);
    public abstract ByteBuf Y(int index, byte[] bytes, int offset, int length);
    public abstract ByteBuf Z(int index, int value);
    public abstract boolean a();
    public abstract int b0();
    public abstract int c0(ScatteringByteChannel channel, int length) throws IOException;
    public abstract ByteBuf d0(ByteBuffer buffer);
    public abstract ByteBuf e0(ByteBuf buffer);
    public abstract ByteBuf f0(ByteBuf buffer, int offset, int length);
    public abstract byte[] g();
    public abstract ByteBuf g0(byte[] bytes, int offset, int length);
    public abstract int h();
    public abstract int h0();
    public abstract int j();
    public abstract ByteBuf r();
    public abstract byte v(int index);
    public abstract ByteBuf x(int index, ByteBuf buffer, int offset, int length);
}
