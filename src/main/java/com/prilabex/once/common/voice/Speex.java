package com.prilabex.once.common.voice;

public class Speex {

    private static final int DEFAULT_COMPRESSION = 4;

    Speex() {
    }

    /**
     * The library must load before open, because the native methods need it.
     */
    public void init() {
        load();
        open(DEFAULT_COMPRESSION);
    }

    private void load() {
        try {
            // A load failure is printed and thrown on, so it is not hidden behind the
            // UnsatisfiedLinkError of the first native call.
            System.loadLibrary("speex");
        } catch (Throwable e) {
            e.printStackTrace();
            throw e;
        }
    }

    public native int open(int compression);

    public native int getFrameSize();

    public native int decode(byte[] encoded, short[] lin, int size);

    public native int encode(short[] lin, int offset, byte[] encoded, int size);

    public native void close();

}
