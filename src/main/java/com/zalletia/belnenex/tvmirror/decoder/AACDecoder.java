/*
 * Keeps a native decoder handle. When the object is finalized, it hands the handle to the native
 * uninitdecoder, ignores any exception, and then runs the superclass finalizer.
 */
package com.zalletia.belnenex.tvmirror.decoder;

public class AACDecoder {
    private final String tag="AACDecoder";
    private int nativeHandle = 0;

    public AACDecoder() {
    }

    public int decode(byte[] in, int insize, byte[] out) {
        return 0;
    }

    private native int uninitdecoder(int handle);

    @Override
    public void finalize() throws Throwable {
        try {
            uninitdecoder(nativeHandle);
        } catch (Exception e) {
        }
        super.finalize();

    }

}
