/*
 * Decodes a fixed 424-byte device description from a byte array into public fields: input and
 * output counts, capability flags, default image settings, network identity, and fixed-size name
 * and version buffers. deserialize reads the fields strictly in wire order through a
 * DataInputStream over the whole array, turning multi-byte values into numbers with ByteConverter.
 * GetStructSize reports the length of that layout. The read order differs from the declaration
 * order, so the read sequence, not the field list, defines the format.
 */
package com.sdk.interfance;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class DeviceInfo {
    /**
     * Package-private, so code outside this package gets instances through deserialize.
     */
    DeviceInfo(){
    }

    public byte localVideoInputNum;		//本地视频输入个数
    public byte audioInputNum;			//本地音频输入个数
    public byte sensorInputNum;		    //传感器输入个数
    public byte sensorOutputNum;		//传感器输出个数

    public int  displayResolutionMask;	//显示分辨率mask
    public byte videoOuputNum;			//本地视频输出个数
    public byte netVideoOutputNum;		//网络视频输出个数
    public byte netVideoInputNum;	    //网络视频输入个数

    public byte IVSNum;					//智能行为分析路数
    public byte presetNumOneCH;			//每通道预置点数
    public byte cruiseNumOneCH;			//每通道巡航数
    public byte presetNumOneCruise;		//每条巡航预置点数
    public byte trackNumOneCH;			//每通道轨迹数
    public byte userNum;				//用户个数
    public byte netClientNum;			//同时客户端连接个数
    public byte netFirstStreamNum;		//网络最大第一码流个数
    public byte deviceType;             //设备类型
    public byte doblueStream;           //是否支持双码流

    public byte audioStream;            //是否支持音频流
    public byte talkAudio;              //是否支持对讲码流

    public byte bPasswordCheck;	        //是否启用设备密码验证

    public byte defBrightness;			//缺省图像:亮度
    public byte defContrast;			//缺省图像:对比度
    public byte defSaturation;			//缺省图像:饱和度
    public byte defHue;				    //缺省图像:色度
    public short videoInputNum;        //模拟摄像头输入路数
    public short deviceID;             //设备编号
    public int[] function = new int[8];		        //功能
    public int deviceIP;			    //设备IP
    public byte[] deviceMAC = new byte[6];			    //MAC地址
    public short devicePort;			//设备端口
    public int videoFormat;			    //视频制式
    public int buildDate;			    //内部版本日期
    public int buildTime;			    //内部版本号
    /**
     * These byte buffers keep the raw fixed-length bytes as received; no text decoding happens
     * here.
     */
    public byte[] deviceName = new byte[36];		        //设备名称
    public byte[] firmwareVersion = new byte[36];		    //固件版本信息
    public byte[] kernelVersion = new byte[64];			    //内核版本
    public byte[] hardwareVersion = new byte[36];		    //硬件系统版本号
    public byte[] MCUVersion = new byte[36];		        //MCU版本号
    public byte[] firmwareVersionEx = new byte[100];		//固件版本信息-扩展
    public byte[] deviceProduct = new byte[28];		        //设备产品型号


    /**
     * Parses GetStructSize() bytes starting at offset in data, so data must hold at least offset
     * plus 424 bytes. If the array ends early, readByte throws EOFException, while the bulk read
     * calls copy what remains and leave the rest of their target unchanged.
     */
    public static DeviceInfo deserialize(byte[] data, int offset) throws IOException {
        System.out.println("---------data.length = " + data.length);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        ByteConverter byteConverter = new ByteConverter();
        DeviceInfo deviceInfo = new DeviceInfo();
        // skip the leading bytes up to offset
        dataInputStream.read(data, 0, offset);
        // Shared scratch buffer for every 2- and 4-byte field. The 2-byte reads refresh only its
        // first two cells, and bytes2short is handed the whole buffer.
        byte[] bytes = new byte[4];

        deviceInfo.localVideoInputNum = dataInputStream.readByte();
        deviceInfo.audioInputNum = dataInputStream.readByte();
        deviceInfo.sensorInputNum = dataInputStream.readByte();
        deviceInfo.sensorOutputNum = dataInputStream.readByte();

        // Running byte count: the 4 single bytes plus this 4-byte mask make 8, and the 20 one-byte
        // fields below bring it to 28.
        dataInputStream.read(bytes, 0, 4);
        deviceInfo.displayResolutionMask = byteConverter.bytes2int(bytes);		//显示分辨率mask

        deviceInfo.videoOuputNum = dataInputStream.readByte();			//本地视频输出个数
        deviceInfo.netVideoOutputNum = dataInputStream.readByte();		//网络视频输出个数
        deviceInfo.netVideoInputNum = dataInputStream.readByte();	    //网络视频输入个数
        deviceInfo.IVSNum = dataInputStream.readByte();					//智能行为分析路数
        deviceInfo.presetNumOneCH = dataInputStream.readByte();			//每通道预置点数
        deviceInfo.cruiseNumOneCH = dataInputStream.readByte();			//每通道巡航数
        deviceInfo.presetNumOneCruise = dataInputStream.readByte();		//每条巡航预置点数
        deviceInfo.trackNumOneCH = dataInputStream.readByte();			//每通道轨迹数
        deviceInfo.userNum = dataInputStream.readByte();				//用户个数
        deviceInfo.netClientNum = dataInputStream.readByte();			//同时客户端连接个数
        deviceInfo.netFirstStreamNum = dataInputStream.readByte();		//网络最大第一码流个数
        deviceInfo.deviceType = dataInputStream.readByte();             //设备类型
        deviceInfo.doblueStream = dataInputStream.readByte();           //是否支持双码流
        deviceInfo.audioStream = dataInputStream.readByte();            //是否支持音频流
        deviceInfo.talkAudio = dataInputStream.readByte();              //是否支持对讲码流
        deviceInfo.bPasswordCheck = dataInputStream.readByte();	        //是否启用设备密码验证
        deviceInfo.defBrightness = dataInputStream.readByte();			//缺省图像:亮度
        deviceInfo.defContrast = dataInputStream.readByte();			//缺省图像:对比度
        deviceInfo.defSaturation = dataInputStream.readByte();			//缺省图像:饱和度
        deviceInfo.defHue = dataInputStream.readByte();				    //缺省图像:色度

        dataInputStream.read(bytes, 0, 2);
        deviceInfo.videoInputNum = byteConverter.bytes2short(bytes);        //模拟摄像头输入路数

        dataInputStream.read(bytes, 0, 2);
        deviceInfo.deviceID = byteConverter.bytes2short(bytes);             //设备编号

        dataInputStream.read(bytes, 0, 4);
        // videoFormat comes before the function words in the layout even though it is declared
        // after them.
        deviceInfo.videoFormat = byteConverter.bytes2int(bytes);        //视频制式


        // Eight ints take 32 bytes. With the 8 bytes of videoInputNum, deviceID and videoFormat,
        // the count reaches 28 + 8 + 32 = 68.
        for (int i = 0; i < 8; ++i) {
            dataInputStream.read(bytes, 0, 4);
            deviceInfo.function[i] = byteConverter.bytes2int(bytes);        //功能
        }

        dataInputStream.read(bytes, 0, 4);
        deviceInfo.deviceIP = byteConverter.bytes2int(bytes);			    //设备IP

        // IP, MAC, port, buildDate and buildTime take 4+6+2+4+4 = 20 bytes, reaching 88.
        dataInputStream.read(deviceInfo.deviceMAC, 0, 6);			    //MAC地址
        dataInputStream.read(bytes, 0, 2);
        deviceInfo.devicePort = byteConverter.bytes2short(bytes);			//设备端口

        dataInputStream.read(bytes, 0, 4);
        deviceInfo.buildDate = byteConverter.bytes2int(bytes);			    //内部版本日期

        dataInputStream.read(bytes, 0, 4);
        deviceInfo.buildTime = byteConverter.bytes2int(bytes);			    //内部版本号

        // The seven fixed buffers, 36+36+64+36+36+100+28 = 336 bytes, end the record at 88 + 336 =
        // 424.
        dataInputStream.read(deviceInfo.deviceName, 0, 36);		    //设备名称

        dataInputStream.read(deviceInfo.firmwareVersion, 0, 36);		//固件版本信息

        dataInputStream.read(deviceInfo.kernelVersion, 0, 64);		//内核版本

        dataInputStream.read(deviceInfo.hardwareVersion, 0, 36);		//硬件系统版本号

        dataInputStream.read(deviceInfo.MCUVersion, 0, 36);		//MCU版本号

        dataInputStream.read(deviceInfo.firmwareVersionEx, 0, 100);	//固件版本信息-扩展

        dataInputStream.read(deviceInfo.deviceProduct, 0, 28);		//设备产品型号

        inputStream.close();
        dataInputStream.close();

        return deviceInfo;
    }

    /**
     * Equals the 424 bytes deserialize consumes after offset, so a layout change must update both.
     */
    public static int GetStructSize() {
        return 424;
    }
}
