/*
 * Wraps a native screen-share encoder. StarScreenShare must succeed first, storing a nonzero
 * native handle. After that, encodeFrame and encodeFrameDifference pass a whole byte array and its
 * length to native code and return the native result. Before a successful start, or for null or
 * empty input, they return null without calling native code.
 */
package com.renrerel.skreen.skreenme.jni;

public class ScreenShareApi {
    /**
     * Zero means not started; only a nonzero result from StarNativeScreenShare is stored here.
     */
    private long screenshareNativeHandle;
    private native long StarNativeScreenShare(int screenWidth, int screenHeight);
    private native void closeScreenShareNative();
    private native byte[] encodeFrameNative(byte[] imgData, int size);
    private native byte[] encodeFrameDifferenceNative(byte[] imgData, int size);

    public void StarScreenShare(int screenWidth, int screenHeight) throws LoadFailedException
    {
        long ret = StarNativeScreenShare(screenWidth, screenHeight);
        // A zero native result counts as failure, leaving the stored handle unchanged.
        if (ret != 0L) {
            this.screenshareNativeHandle = ret;
            return;
        } else {
            throw new LoadFailedException();
        }
    }

    public byte[] encodeFrame(byte[] imgData)
    {
        if (this.screenshareNativeHandle == 0L) {
            return null;
        }
        if ((imgData == null) || (imgData.length == 0)) {
            return null;
        }
        int imgSize = imgData.length;
        // The whole array length is passed as the size, so native code receives the full buffer.
        return encodeFrameNative(imgData, imgSize);
    }

    public byte[] encodeFrameDifference(byte[] imgData)
    {
        if (this.screenshareNativeHandle == 0L) {
            return null;
        }
        if ((imgData == null) || (imgData.length == 0)) {
            return null;
        }
        int imgSize = imgData.length;
        return encodeFrameDifferenceNative(imgData, imgSize);
    }
    public void closeScreenShare() { closeScreenShareNative();}
    public class LoadFailedException
            extends Exception
    {
        private static final long serialVersionUID = 1L;

        public LoadFailedException() {}
    }
}
