/*
 * Wraps a native H.264 decoder loaded when the class initialises. decoder_create opens a native
 * handle sized by a maximum width and height, decoder_decode passes buffers and six int fields
 * through the native decode call, and decoder_close releases the handle and zeroes it. Because
 * decoder_create asserts that no handle is open, a second create needs a close first, which
 * reCreate does. Decoding uses whatever handle is current, so create must come before decode.
 */
package com.melraro.va.libs;

import junit.framework.Assert;

public class H264Decoder {

    public static final int MAX_WIDTH = 720;
    public static final int MAX_HEIGHT = 576;

    static {
        System.loadLibrary("TSVideoDecoder");
    }

    protected int mHandle;

    private native int open(int maxWidth, int maxHeight);

    private native int decode(int handle, byte[] buffer, byte[] imgRGB, int[] param);

    private native void close(int handle);


    /**
     * This array holds six slots in a fixed order: offset, length, out_offset, out_length, width,
     * height. The native side reads inputs from it and writes results back into it.
     */
    private final int[] paramReuse = new int[6];


    protected CreateParam mCreateParam;

    private DecodeParam mParam;

    /**
     * This returns the same lazily created DecodeParam on every call.
     */
    public DecodeParam createReusableParam() {
        if (mParam == null) {
            mParam = new DecodeParam();
        }
        return mParam;
    }

    /**
     * The handle is closed first so the zero-handle assertion in decoder_create passes.
     */
    public int reCreate(int maxWidth, int maxHeight) {
        decoder_close();
        mCreateParam = new CreateParam();
        mCreateParam.mMaxWidth = maxWidth;
        mCreateParam.mMaxHeight = maxHeight;
        return decoder_create(mCreateParam);
    }

    public int decoder_create(Object param) {
        // If a handle is already open, the junit Assert throws instead of opening a second handle.
        Assert.assertEquals(0, mHandle);
        // A null argument falls back to the 720x576 defaults.
        if (param == null) mCreateParam = new CreateParam();
        else mCreateParam = (CreateParam) param;

        mHandle = open(mCreateParam.mMaxWidth, mCreateParam.mMaxHeight);

        // This returns 0 on success and -1 when the native open produced no handle.
        return mHandle != 0 ? 0 : -1;
    }

    public int decoder_decode(Object param) {
        DecodeParam p = (DecodeParam) param;
        paramReuse[0] = p.offset;
        paramReuse[1] = p.length;
        paramReuse[2] = p.out_offset;
        paramReuse[3] = p.out_length;
        paramReuse[4] = p.width;
        paramReuse[5] = p.height;

        int r = decode(mHandle, p.buffer, p.imgRGB, paramReuse);
        // On a non-zero result, the DecodeParam fields keep their input values.
        if (r == 0) {
            p.offset = paramReuse[0];
            p.length = paramReuse[1];
            p.out_offset = paramReuse[2];
            p.out_length = paramReuse[3];
            p.width = paramReuse[4];
            p.height = paramReuse[5];
        }

        return r;
    }

    public void decoder_close() {
        // Returning early when no handle is open makes repeated closes harmless.
        if (mHandle == 0) return;
        close(mHandle);
        mHandle = 0;
    }

    public boolean mFirstDecodeFrame = true;

    public class CreateParam {
        public int mMaxWidth = MAX_WIDTH;
        public int mMaxHeight = MAX_HEIGHT;
    }

    public class DecodeParam {
        public byte[] buffer;
        public int offset;
        public int length;
        public byte[] imgRGB;
        public int out_offset;
        public int out_length;
        public int width;
        public int height;
    }
}
