/*
 * Wraps a native audio decoder that is chosen once, at construction, among G711, ADPCM and G726.
 * The constructor calls the matching native initializer and stores its result. decodeAudio,
 * decodeG711Dvr4 and getDecodeLength then dispatch on the stored codecType. They return null or 0
 * when initialization failed or when codecType matches none of the three constants.
 */
package com.sdk.mediacodec;

public class AudioCodec
{
    public static int G711_TYPE = 0;
    public static int ADPCM_TYPE = 1;
    public static int G726_TYPE = 2;

    /**
     * Stays false for an unknown codecType, because none of the constructor's branches runs.
     */
    private boolean initialized = false;
    private int codecType = 0;

    static {
        // Runs once, when the class is initialized; if the library is missing, System.loadLibrary
        // throws UnsatisfiedLinkError.
        System.loadLibrary("AudioCodec");
    }

    public AudioCodec(int codecType){
        this.codecType = codecType;
        if(G711_TYPE == codecType)
        {
            initialized = G711_Initialize();
        }
        else if(ADPCM_TYPE == codecType)
        {
            initialized = ADPCM_Initialize();
        }
        else if(G726_TYPE == codecType)
        {
            initialized = G726_Initialize();
        }
    }

    /**
     * G711初始化函数
     * @return
     */
    private native static boolean G711_Initialize();
    /**
     * ADPCM初始化函数
     * @return
     */
    private native static boolean ADPCM_Initialize();

    /**
     * G726初始化函数
     * @return
     */
    private native static boolean G726_Initialize();

    /**
     *  获取解码后音频一包的数据长度
     * @return
     */
    private native static int G711_GetDecodeLength();
    private native static int ADPCM_GetDecodeLength();
    private native static int G726_GetDecodeLength();

    /**
     * 解码一包音频数据函数
     * @param data 编码后的一包数据
     * @param length 数据长度
     * @return 返回解码后的音频PCM数据
     */
    private native static byte[] G711_DecodeOneAudio(byte[] data, int length, int muLaw);
    private native static byte[] G711_DVR4DecodeOneAudio(byte[] data, int length, int muLaw);
    private native static byte[] ADPCM_DecodeOneAudio(byte[] data, int length);
    private native static byte[] G726_DecodeOneAudio(byte[] data, int length);

    public byte[] decodeAudio(byte[] data, int length, int muLaw){
        if(!initialized){
            return null;
        }
        if(G711_TYPE == codecType){
            // muLaw is passed only to the G711 decoder; the ADPCM and G726 paths ignore it.
            return G711_DecodeOneAudio(data, length, muLaw);
        } else if(ADPCM_TYPE == codecType){
            return ADPCM_DecodeOneAudio(data, length);
        } else if(G726_TYPE == codecType){
            return G726_DecodeOneAudio(data, length);
        }
        return null;
    }

    public byte[] decodeG711Dvr4(byte[] data, int length, int muLaw){
        if(!initialized){
            return null;
        }
        // The DVR4 variant exists only for G711, so any other codec type gets null.
        if(G711_TYPE == codecType){
            return G711_DVR4DecodeOneAudio(data, length, muLaw);
        }
        return null;
    }

    public int getDecodeLength(){
        if(!initialized){
            return 0;
        }
        if(G711_TYPE == codecType){
            return G711_GetDecodeLength();
        } else if(ADPCM_TYPE == codecType){
            return ADPCM_GetDecodeLength();
        } else if(G726_TYPE == codecType){
            return G726_GetDecodeLength();
        }
        return 0;
    }
}
