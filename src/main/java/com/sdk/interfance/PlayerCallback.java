package com.sdk.interfance;

import com.sdk.interfance.model.AlarmAVD;
import com.sdk.interfance.model.AlarmFaceMatch;
import com.sdk.interfance.model.AlarmFaceMatchIPC;
import com.sdk.interfance.model.AlarmVFD;

public interface PlayerCallback {

    /**
     * Video frame callback: size is the valid byte count in data, and bIFrame marks key frames.
     */
    void onVideoData(long channelHandle, int mediaType, byte[] data, int size, long timeStamp, boolean bIFrame, int width, int height, int streamType, int fps, int frame);

    void onAudioData(long channelHandle, int mediaType, byte[] data, int size, long timeStamp, int sampleRate, int bits, int frame, int channel);

    void onVideoDataFormatHead(long channelHandle,int videoFormat);

    void onPlaybackEnd();

    void onTalkData(int handle, int action ,byte[] data);

    /**
     * One callback per alarm type, each given its own model object.
     */
    void onAlarmTypeAVD(AlarmAVD alarmAVD);

    void onAlarmTypeVFD(AlarmVFD alarmVFD);

    void onAlarmTypeFaceMatch(AlarmFaceMatch alarmFaceMatch);

    void onAlarmTypeFaceMatchForIPC(AlarmFaceMatchIPC alarmFaceMatchIPC);

    void ExceptionCallback(int p1, int p2, int p3);
}
