/*
 * Callback contract for stream events: video and audio frames with their timing and format
 * details, a video format header, playback end, talk audio data, four kinds of alarm records, and
 * exception notices that carry a type and two integer values.
 */
package com.sdk.interfance;

import com.sdk.interfance.model.AlarmAVD;
import com.sdk.interfance.model.AlarmFaceMatch;
import com.sdk.interfance.model.AlarmFaceMatchIPC;
import com.sdk.interfance.model.AlarmVFD;

public interface PlayerCallback {

    void onVideoData(long channelHandle, int channel, byte[] data, int size, long timeStamp, boolean bIFrame, int width, int height, int frameIndex, int videoEncodeType, int frameType);

    void onAudioData(long channelHandle, int channel, byte[] data, int size, long timeStamp, int sampleRate, int bits, int channels, int encodeMode);

    void onVideoDataFormatHead(long channelHandle,int videoFormat);

    void onPlaybackEnd();

    void onTalkData(int handle, int dataLength ,byte[] data);

    void onAlarmTypeAVD(AlarmAVD alarmAVD);

    void onAlarmTypeVFD(AlarmVFD alarmVFD);

    void onAlarmTypeFaceMatch(AlarmFaceMatch alarmFaceMatch);

    void onAlarmTypeFaceMatchForIPC(AlarmFaceMatchIPC alarmFaceMatchIPC);

    void ExceptionCallback(int type, int res1, int res2);
}
