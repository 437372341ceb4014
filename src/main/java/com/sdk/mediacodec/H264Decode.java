/*
 * Owns one native video decoder handle and forwards decoding, rendering and fish-eye view calls to
 * the H264Decode native library. startDecoder creates the handle, optionally after probing
 * Android's MediaCodecList for a decoder that accepts the codec and size. initGraphics replaces
 * the handle with whatever InitGraphics returns. The decode, render and fish-eye methods pass the
 * current handle as it stands. destroy frees the handle and resets it to 0. Only startDecoder and
 * destroy hold lock while touching the handle.
 */
package com.sdk.mediacodec;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Log;
import android.util.Range;

public class H264Decode {


    private static final String TAG = H264Decode.class.getSimpleName();

    static {
        System.loadLibrary("H264Decode");
    }

    /**
     * A value of 0 means no decoder: startDecoder reports 0 in that state, and destroy puts the
     * handle back to it.
     */
    private long decoderHandle = 0L;

    private final Object   lock = new Object();

    public H264Decode() {

    }

    private native static void Destroy(long handle);

    private native static int DecodeOneFrame(long handle, byte[] data, int dataOffset, int dataLength,
                                             int deleteBlackBorder, String resolution,
                                             boolean bAllInt, long displayHeight, long displayWidth);

    /**
     * These wrappers pass decoderHandle as it is, which is 0 before startDecoder succeeds or after
     * destroy.
     */
    public int fishEyeMove(int h, float px, float py) {
        return FishEyeMove(decoderHandle, h,  px,  py);
    }

    public int fishEyeRotate(int h, float px) {
        return FishEyeRotate(decoderHandle, h,  px);
    }

    public int fishEyeScale(int h, float px) {
        return FishEyeScale(decoderHandle, h,  px);
    }

    public int fishEyeVr(float m[]) {
        return FishEyeVR(decoderHandle, m);
    }

    public int surfaceMove(float x, float y, float z) {
        return SurfaceMove(decoderHandle, x, y, z);
    }

    private native static int FishEyeMove(long handle, int h, float x, float y);

    private native static int FishEyeRotate(long handle, int h, float x);

    private native static int FishEyeScale(long handle, int h, float x);

    private native static int FishEyeVR(long handle, float v[]);

    private native static int SurfaceMove(long handle, float x, float y, float z);

    /**
     * Destroy is passed whatever handle is current, including 0 if startDecoder never succeeded;
     * the handle is then reset to 0, so a freed decoder is never used again.
     */
    public void destroy(){
        synchronized (lock){
            Destroy(decoderHandle);
            decoderHandle = 0L;
        }
    }

    public int decodeFrame(byte[] data, int dataOffset, int dataLength,
                           int deleteBlackBorder, String resolution,
                           boolean bAllInt, long displayHeight, long displayWidth) {
        // Forwards every argument unchanged with the current handle and returns the native result
        // as is.
        return H264Decode.DecodeOneFrame(decoderHandle, data, dataOffset, dataLength,
                deleteBlackBorder, resolution, bAllInt, displayHeight, displayWidth);
    }

    private native static int getDecodeFrameSize(long handle);

    public int queryDecodeFrameSize() {
        return getDecodeFrameSize(decoderHandle);
    }

    public int queryTextureWidth() {
        // GetTextureWidth takes no handle, so its result does not depend on this decoder instance.
        return H264Decode.GetTextureWidth();
    }

    private native static int GetTextureWidth();

    private native static long InitGraphics(long handle, int width, int height);

    public int initGraphics(int width, int height){
        // The returned handle replaces the current one, and the method reports 0 whatever
        // InitGraphics returns.
        this.decoderHandle = InitGraphics(decoderHandle, width, height);
        return 0;
    }

    private native static long Initialize(long handle, int decFormat, int width, int height, boolean isMediaCodecSupported);

    /**
     * 创建解码器
     * @param videoCodecType
     * @param videoWidth
     * @param videoHeight
     * @param context
     * @param isEnableMediaCodec
     * @return
     */
    public int startDecoder(int videoCodecType, int videoWidth, int videoHeight, Context context, boolean isEnableMediaCodec){
        synchronized (lock){
            // When isEnableMediaCodec is false the support probe is skipped and false is passed as
            // the support flag.
            if(!isEnableMediaCodec){
                decoderHandle = Initialize(decoderHandle, videoCodecType, videoWidth, videoHeight, false);
            } else {
                // The probe only decides the flag passed to Initialize; Initialize runs whether or
                // not a suitable decoder was found.
                boolean isMediaCodecSupported = isResolutionSupported(videoCodecType, videoWidth, videoHeight);
                Log.d(TAG, "checkMediaCodecSupport : " + isMediaCodecSupported);

                decoderHandle = Initialize(decoderHandle, videoCodecType, videoWidth, videoHeight, isMediaCodecSupported);
            }
        }
        // Any non-zero handle counts as success and returns 1; a zero handle returns 0.
        if(decoderHandle == 0){
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * 当前平台是否支持硬解
     * @param codecType 编码格式
     * @param videoWidth 视频宽
     * @param videoHeight 视频高
     * @return true  支持，可以使用硬解
     *         false 不支持，不可以使用硬解
     */
    private boolean isResolutionSupported(int codecType,
                                          int videoWidth, int videoHeight) {
        // Zero dimensions, or a codecType other than 0 or 1, return false before any codec lookup.
        if ((videoWidth == 0 || videoHeight == 0)
                || (codecType != 0 && codecType != 1)) {
            return false;
        }
        // For example, codecType 1 with a 1920x1080 size looks up "video/hevc", and codecType 0
        // looks up "video/avc".
        String mime = (codecType == 0) ? "video/avc" : "video/hevc";
        boolean supportResolution = false;
        MediaCodecInfo codecInfo = findCodecForType(mime);
        // Below API level LOLLIPOP, or when no decoder lists the MIME type, no size check runs and
        // the result stays false.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                 && null != codecInfo) {
            MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mime);
            if (capabilities == null) {
                return supportResolution;
            }
            MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
            if (videoCapabilities == null) {
                return supportResolution;
            }
            supportResolution =
                    videoCapabilities.isSizeSupported(videoWidth, videoHeight);
            Log.d(TAG , "media codec " + codecInfo.getName()
                    + (supportResolution ? "support" : " not support")
                    + videoWidth + "*" + videoHeight);
            // This fallback runs when the exact size is rejected. It checks width and height
            // separately against the supported ranges, so a pair whose width and height each fall
            // in range passes even though isSizeSupported refused it.
            if (!supportResolution) {
                Range<Integer> videoWidthRange = videoCapabilities.getSupportedWidths();

                Range<Integer> videoHeightRange = videoCapabilities.getSupportedHeights();
                boolean isInWidthRange = false;
                boolean isInHeightRange = false;
                if (videoWidthRange.contains(videoWidth)) {
                    isInWidthRange = true;
                }
                if (videoHeightRange.contains(videoHeight)) {
                    isInHeightRange = true;
                }
                // supportResolution is false at this point, so the result is just the two range
                // checks combined.
                supportResolution = supportResolution
                        || (isInWidthRange && isInHeightRange);
            }
        }
        return supportResolution;
    }

    /**
     * 查找支持指定解码能力的解码器
     * @param mimeType Mime
     * @return 编码支持信息
     */
    private static MediaCodecInfo findCodecForType(String mimeType) {
        // Returns the first decoder in MediaCodecList order that lists mimeType, compared ignoring
        // case. Encoders are skipped, and null means no decoder matched.
        int MediaCodecCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < MediaCodecCount; ++i) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                String[] types = info.getSupportedTypes();
                for (int j = 0; j < types.length; ++j) {
                    if (types[j].equalsIgnoreCase(mimeType)) {
                        return info;
                    }
                }
            }
        }
        return null;
    }


    private native static int setRenderMode(long handle, int iMode);

    private native static boolean isNeedRender(long handle);

    /**
     * Asks the native side whether the current handle has something to render; a caller would
     * typically check it before onDrawFrame.
     */
    public boolean needsRender() {
        return isNeedRender(decoderHandle);
    }

    private native static int OnDrawFrame(long handle, boolean frameInit);

    public int onDrawFrame(boolean frameInit) {
        return OnDrawFrame(decoderHandle, frameInit);
    }

    /**
     * Passes iMode to the native setRenderMode for the current handle and returns its result
     * unchanged.
     */
    public int applyRenderMode(int iMode){
        return setRenderMode(decoderHandle, iMode);
    }
}
