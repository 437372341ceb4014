/*
 * Plain holder pairing a channel number with a flag for fisheye parameter support.
 */
package com.sdk.interfance;

public class ChannelInfo {
    public int channel;		//用于监视的某个通道
    public boolean supportFisheye;   //是否支持鱼眼参数
}
