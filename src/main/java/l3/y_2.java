package l3;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;

/**
 * Buffer that forwards every call to the wrapped buffer.
 */
class y_2 extends e_2 {
    /**
     * The only state: every override below reads or writes through this delegate.
     */
    protected final e_2 b;

    /**
     * Null is rejected here, so forwarded calls never meet a missing delegate.
     */
    protected y_2(e_2 buf) {
        if (buf == null) {
            throw new NullPointerException("buf");
        }
        this.b = buf;
    }

    /**
     * Mutators return this wrapper rather than the delegate's result, so chained calls keep going
     * through the wrapper.
     */
    @Override
    public e_2 A(int index, byte[] bytes, int offset, int length) {
        this.b.A(index, bytes, offset, length);
        return this;
    }

    @Override
    public int B(int index) {
        return this.b.B(index);
    }

    @Override
    public long C(int index) {
        return this.b.C(index);
    }

    @Override
    public short D(int index) {
        return this.b.D(index);
    }

    @Override
    public long E(int index) {
        return this.b.E(index);
    }

    @Override
    public boolean F() {
        return this.b.F();
    }

    @Override
    public boolean G() {
        return this.b.G();
    }

    @Override
    public ByteBuffer H(int index, int length) {
        return this.b.H(index, length);
    }

    @Override
    public boolean I() {
        return this.b.I();
    }

    @Override
    public boolean J() {
        return this.b.J();
    }

    @Override
    public long K() {
        return this.b.K();
    }

    @Override
    public ByteBuffer L() {
        return this.b.L();
    }

    @Override
    public int N() {
        return this.b.N();
    }

    @Override
    public ByteBuffer[] O() {
        return this.b.O();
    }

    @Override
    public ByteBuffer[] P(int index, int length) {
        return this.b.P(index, length);
    }

    @Override
    public ByteOrder Q() {
        return this.b.Q();
    }

    /**
     * Channel transfers go straight to the delegate; its byte count and any IOException pass
     * through unchanged.
     */
    @Override
    public int R(GatheringByteChannel channel, int length) throws IOException {
        return this.b.R(channel, length);
    }

    @Override
    public int S() {
        return this.b.S();
    }

    @Override
    public int T() {
        return this.b.T();
    }

    @Override
    public e_2 U(int value) {
        this.b.U(value);
        return this;
    }

    @Override
    public e_2 X(int index, e_2 buffer, int offset, int length) {
        this.b.X(index, buffer, offset, length);
        return this;
    }

    @Override
    public e_2 Y(int index, byte[] bytes, int offset, int length) {
        this.b.Y(index, bytes, offset, length);
        return this;
    }

    @Override
    public e_2 Z(int index, int value) {
        this.b.Z(index, value);
        return this;
    }

    @Override
    public boolean a() {
        return this.b.a();
    }

    @Override
    public int b0() {
        return this.b.b0();
    }

    @Override
    public int c0(ScatteringByteChannel channel, int length) throws IOException {
        return this.b.c0(channel, length);
    }

    @Override
    public e_2 d0(ByteBuffer buffer) {
        this.b.d0(buffer);
        return this;
    }

    @Override
    public e_2 e0(e_2 buffer) {
        this.b.e0(buffer);
        return this;
    }

    /**
     * Equality and hash code are the delegate's: the wrapper equals exactly what its buffer equals
     * and hashes the same.
     */
    @Override
    public boolean equals(Object obj) {
        return this.b.equals(obj);
    }

    @Override
    public e_2 f0(e_2 buffer, int offset, int length) {
        this.b.f0(buffer, offset, length);
        return this;
    }

    @Override
    public byte[] g() {
        return this.b.g();
    }

    @Override
    public e_2 g0(byte[] bytes, int offset, int length) {
        this.b.g0(bytes, offset, length);
        return this;
    }

    @Override
    public int h() {
        return this.b.h();
    }

    @Override
    public int h0() {
        return this.b.h0();
    }

    @Override
    public int hashCode() {
        return this.b.hashCode();
    }

    @Override
    public int j() {
        return this.b.j();
    }

    /**
     * Ordering is also the delegate's.
     */
    @Override
    public int compareTo(e_2 buffer) {
        return this.b.compareTo(buffer);
    }

    /**
     * The delegate's result is returned as is, not replaced by this wrapper as the mutators'
     * results are.
     */
    @Override
    public e_2 r() {
        return this.b.r();
    }

    /**
     * The text from s3.h_2.b for this wrapper, then the delegate's own text in parentheses.
     */
    @Override
    public String toString() {
        return s3.h_2.b(this) + "(" + this.b.toString() + ")";
    }

    @Override
    public byte v(int index) {
        return this.b.v(index);
    }

    @Override
    public e_2 x(int index, e_2 buffer, int offset, int length) {
        this.b.x(index, buffer, offset, length);
        return this;
    }
}
