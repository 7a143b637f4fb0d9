/*
 * Wraps another ByteBuf and passes each overridden call straight to the delegate held in buf.
 * Methods that return a buffer for chaining return this wrapper instead of the delegate's return
 * value, so chained calls keep going through the wrapper and any subclass overrides. r() differs
 * and returns whatever the delegate returns. equals, hashCode and compareTo are also answered by
 * the delegate, and toString adds the wrapper's own class name around the delegate's text.
 */
package l3;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;

/**
 * Buffer that forwards every call to the wrapped buffer.
 */
class WrappedByteBuf extends ByteBuf {
    /**
     * Never null: the constructor rejects null with a NullPointerException naming "buf", so every
     * forwarding call can dereference it directly.
     */
    protected final ByteBuf buf;

    protected WrappedByteBuf(ByteBuf buf) {
        if (buf == null) {
            throw new NullPointerException("buf");
        }
        this.buf = buf;
    }

    /**
     * Forwards the call, then returns this wrapper instead of the delegate's result, so a chain of
     * calls starting here stays on the wrapper.
     */
    @Override
    public ByteBuf A(int index, byte[] bytes, int offset, int length) {
        this.buf.A(index, bytes, offset, length);
        return this;
    }

    @Override
    public int B(int index) {
        return this.buf.B(index);
    }

    @Override
    public long C(int index) {
        return this.buf.C(index);
    }

    @Override
    public short D(int index) {
        return this.buf.D(index);
    }

    @Override
    public long E(int index) {
        return this.buf.E(index);
    }

    @Override
    public boolean F() {
        return this.buf.F();
    }

    @Override
    public boolean G() {
        return this.buf.G();
    }

    @Override
    public ByteBuffer H(int index, int length) {
        return this.buf.H(index, length);
    }

    @Override
    public boolean I() {
        return this.buf.I();
    }

    @Override
    public boolean J() {
        return this.buf.J();
    }

    @Override
    public long K() {
        return this.buf.K();
    }

    @Override
    public ByteBuffer L() {
        return this.buf.L();
    }

    @Override
    public int N() {
        return this.buf.N();
    }

    @Override
    public ByteBuffer[] O() {
        return this.buf.O();
    }

    @Override
    public ByteBuffer[] P(int index, int length) {
        return this.buf.P(index, length);
    }

    @Override
    public ByteOrder Q() {
        return this.buf.Q();
    }

    /**
     * Any IOException from the channel reaches the caller unchanged.
     */
    @Override
    public int R(GatheringByteChannel channel, int length) throws IOException {
        return this.buf.R(channel, length);
    }

    @Override
    public int S() {
        return this.buf.S();
    }

    @Override
    public int T() {
        return this.buf.T();
    }

    @Override
    public ByteBuf U(int value) {
        this.buf.U(value);
        return this;
    }

    @Override
    public ByteBuf X(int index, ByteBuf buffer, int offset, int length) {
        this.buf.X(index, buffer, offset, length);
        return this;
    }

    @Override
    public ByteBuf Y(int index, byte[] bytes, int offset, int length) {
        this.buf.Y(index, bytes, offset, length);
        return this;
    }

    @Override
    public ByteBuf Z(int index, int value) {
        this.buf.Z(index, value);
        return this;
    }

    @Override
    public boolean a() {
        return this.buf.a();
    }

    @Override
    public int b0() {
        return this.buf.b0();
    }

    @Override
    public int c0(ScatteringByteChannel channel, int length) throws IOException {
        return this.buf.c0(channel, length);
    }

    @Override
    public ByteBuf d0(ByteBuffer buffer) {
        this.buf.d0(buffer);
        return this;
    }

    @Override
    public ByteBuf e0(ByteBuf buffer) {
        this.buf.e0(buffer);
        return this;
    }

    /**
     * Equality is decided entirely by the delegate, and the argument is passed through unchanged.
     * Comparing against another wrapper therefore asks the delegate whether it equals that wrapper
     * object.
     */
    @Override
    public boolean equals(Object obj) {
        return this.buf.equals(obj);
    }

    @Override
    public ByteBuf f0(ByteBuf buffer, int offset, int length) {
        this.buf.f0(buffer, offset, length);
        return this;
    }

    @Override
    public byte[] g() {
        return this.buf.g();
    }

    @Override
    public ByteBuf g0(byte[] bytes, int offset, int length) {
        this.buf.g0(bytes, offset, length);
        return this;
    }

    @Override
    public int h() {
        return this.buf.h();
    }

    @Override
    public int h0() {
        return this.buf.h0();
    }

    /**
     * Returns the delegate's hash so it stays consistent with the forwarded equals.
     */
    @Override
    public int hashCode() {
        return this.buf.hashCode();
    }

    @Override
    public int j() {
        return this.buf.j();
    }

    /**
     * Ordering is the delegate's, with the argument passed on exactly as given.
     */
    @Override
    public int compareTo(ByteBuf buffer) {
        return this.buf.compareTo(buffer);
    }

    /**
     * Unlike the chaining methods, returns the delegate's result as is, so the caller may get an
     * object other than this wrapper.
     */
    @Override
    public ByteBuf r() {
        return this.buf.r();
    }

    /**
     * The text from s3.StringUtil.simpleClassName for this wrapper, then the delegate's own text in parentheses.
     */
    @Override
    public String toString() {
        return s3.StringUtil.simpleClassName(this) + "(" + this.buf.toString() + ")";
    }

    @Override
    public byte v(int index) {
        return this.buf.v(index);
    }

    @Override
    public ByteBuf x(int index, ByteBuf buffer, int offset, int length) {
        this.buf.x(index, buffer, offset, length);
        return this;
    }
}
