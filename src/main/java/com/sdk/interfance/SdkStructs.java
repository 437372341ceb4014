/*
 * Holds plain data classes for fixed-layout records passed to and from the SDK: a bitmap header, a
 * wave-format header, preset dwell entries, a zoom selection region, network settings and
 * per-frame stream metadata. BitmapInfoHeader, WaveFormatEx and PresetDwell each have a
 * deserialize method. It wraps the given array in a DataInputStream and reads the fields one after
 * another in declaration order. Four-byte groups go through ByteConverter.bytes2int, and two-byte
 * groups go through bytes2short or are copied raw. The other classes only expose their fields
 * through accessors, and no class shares static state.
 */
package com.sdk.interfance;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class SdkStructs {
    /**
     * Eleven fields are laid out back to back: nine 4-byte ints plus biPlanes and biBitCount,
     * which are kept as raw 2-byte arrays.
     */
    public static class BitmapInfoHeader {
        public int biSize;//BITMAPINFOHEADER结构所需要的字节数
        public int biWidth;//位图的宽度，以像素为单位
        public int biHeight;//位图的高度，以像素为单位
        public byte[] biPlanes = new byte[2];//为目标设备说明位面数，其值将总是被设为1
        public byte[] biBitCount = new byte[2];//说明比特数/象素，其值为1、4、8、16、24、或32
        public int biCompression;//位图压缩类型，有效的值为BI_RGB，BI_RLE8，BI_RLE4，BI_BITFIELDS(都是一些Windows定义好了的常量)
        public int biSizeImage;//位图的大小，以字节为单位
        public int biXPelsPerMeter;//水平分辨率，以每米的象素点数表示
        public int biYPelsPerMeter;//垂直分辨率，以每米的象素点数表示
        public int biClrUsed;//位图实际使用的彩色表中的颜色索引数
        public int biClrImportant;//对图象显示有重要影响的颜色索引的数目，如果是0，表示都重要

        /**
         * Matches the widths deserialize reads: 9 ints × 4 bytes = 36, plus 2 + 2 for biPlanes and
         * biBitCount, gives 40.
         */
        public static int GetStructSize() {
            return 40;
        }

        /**
         * Each call makes its own stream and converter and returns a new header, so calls share
         * nothing.
         */
        public static BitmapInfoHeader deserialize(byte[] data, int size) throws IOException {

            ByteArrayInputStream in = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(in);
            ByteConverter bytescon = new ByteConverter();

            BitmapInfoHeader stuBitmapInfo = new BitmapInfoHeader();
            dataIn.read(data, 0, size);
            byte[] retVal4 = new byte[4];
            // The single retVal4 buffer is reused for every 4-byte field, and bytes2int converts
            // its current contents before the next read overwrites them.
            dataIn.read(retVal4, 0, 4);
            stuBitmapInfo.biSize = bytescon.bytes2int(retVal4);
            dataIn.read(retVal4, 0, 4);
            stuBitmapInfo.biWidth = bytescon.bytes2int(retVal4);
            dataIn.read(retVal4, 0, 4);
            stuBitmapInfo.biHeight = bytescon.bytes2int(retVal4);

            // biPlanes and biBitCount are filled in place with the stream's bytes and never
            // converted, so callers must interpret the two bytes themselves.
            dataIn.read(stuBitmapInfo.biPlanes, 0, 2);
            dataIn.read(stuBitmapInfo.biBitCount, 0, 2);
            dataIn.read(retVal4, 0, 4);
            stuBitmapInfo.biCompression = bytescon.bytes2int(retVal4);
            dataIn.read(retVal4, 0, 4);
            stuBitmapInfo.biSizeImage = bytescon.bytes2int(retVal4);
            dataIn.read(retVal4, 0, 4);
            stuBitmapInfo.biXPelsPerMeter = bytescon.bytes2int(retVal4);
            dataIn.read(retVal4, 0, 4);
            stuBitmapInfo.biYPelsPerMeter = bytescon.bytes2int(retVal4);
            dataIn.read(retVal4, 0, 4);
            stuBitmapInfo.biClrUsed = bytescon.bytes2int(retVal4);
            dataIn.read(retVal4, 0, 4);
            stuBitmapInfo.biClrImportant = bytescon.bytes2int(retVal4);

            in.close();
            dataIn.close();
            return stuBitmapInfo;
        }
    }

    /**
     * Mirrors an 18-byte wave format header. wFormatTag becomes a short, and the sample rate and
     * byte rate become ints. The four other 2-byte fields stay as raw arrays.
     */
    public static class WaveFormatEx {

        public short wFormatTag; // 编码格式，包括WAVE_FORMAT_PCM(普通PCM)，WAVE_FORMAT_ADPCM等
        public byte[] nChannels = new byte[2]; // 声道数，单声道为1，双声道为2
        public int nSamplesPerSec; // 采样频率
        public int nAvgBytesPerSec; // 每秒的数据量，近似的可作为估算音频文件的大小用
        public byte[] nBlockAlign = new byte[2]; // 块对齐
        public byte[] wBitsPerSample = new byte[2]; // WAVE文件的采样大小
        public byte[] cbSize = new byte[2]; // 附加数据的大小；用来存放用户定义的数据

        /**
         * The widths deserialize reads add up to this: 2 + 2 + 4 + 4 + 2 + 2 + 2 = 18.
         */
        public static int GetStructSize() {
            return 18;
        }

        public static WaveFormatEx deserialize(byte[] data, int size) throws IOException {

            ByteArrayInputStream in = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(in);
            ByteConverter bytescon = new ByteConverter();

            SdkStructs.WaveFormatEx stuWaveFormatEx =
                    new WaveFormatEx();

            dataIn.read(data, 0, size);
            byte[] retVal2 = new byte[2];
            byte[] retVal4 = new byte[4];
            // retVal2 is used only for wFormatTag, which bytes2short converts from those two
            // bytes.
            dataIn.read(retVal2, 0, 2);
            stuWaveFormatEx.wFormatTag = bytescon.bytes2short(retVal2);
            // nChannels, nBlockAlign, wBitsPerSample and cbSize are copied raw into each field's
            // own 2-byte array rather than converted to numbers.
            dataIn.read(stuWaveFormatEx.nChannels, 0, 2);
            dataIn.read(retVal4, 0, 4);
            stuWaveFormatEx.nSamplesPerSec = bytescon.bytes2int(retVal4);
            dataIn.read(retVal4, 0, 4);
            stuWaveFormatEx.nAvgBytesPerSec = bytescon.bytes2int(retVal4);
            dataIn.read(stuWaveFormatEx.nBlockAlign, 0, 2);
            dataIn.read(stuWaveFormatEx.wBitsPerSample, 0, 2);
            dataIn.read(stuWaveFormatEx.cbSize, 0, 2);

            in.close();
            dataIn.close();
            return stuWaveFormatEx;
        }
    }

    /**
     * Non-static inner class, so an enclosing SdkStructs instance is needed to create it;
     * deserialize builds the result on the same enclosing instance.
     */
    public class PresetDwell {
        public int presetIndex; // 预置点编号
        public int dwellSpeed; // 巡航速度
        public int dwellTime; // 巡航时间

        public int GetStructSize() {
            return 72;
        }

        /**
         * Builds and returns a new PresetDwell from three consecutive 4-byte ints, in the order
         * presetIndex, dwellSpeed, dwellTime. The instance it is called on is left unchanged.
         */
        public PresetDwell deserialize(byte[] data, int size) throws IOException {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(in);
            ByteConverter bytescon = new ByteConverter();
            PresetDwell presetDwell =
                    new PresetDwell();
            dataIn.read(data, 0, size);
            byte[] retVal4 = new byte[4];
            dataIn.read(retVal4, 0, 4);
            presetDwell.presetIndex = bytescon.bytes2int(retVal4);
            dataIn.read(retVal4, 0, 4);
            presetDwell.dwellSpeed = bytescon.bytes2int(retVal4);
            dataIn.read(retVal4, 0, 4);
            presetDwell.dwellTime = bytescon.bytes2int(retVal4);

            in.close();
            dataIn.close();
            return presetDwell;
        }

        public int getDwellSpeed() {
            return dwellSpeed;
        }

        public int getDwellTime() {
            return dwellTime;
        }

        public int getPresetIndex() {
            return presetIndex;
        }
    }

    /**
     * Describes a selected rectangle by its begin and end corners within a display of displayWidth
     * by displayHeight. There are no setters, so the public fields are assigned directly.
     */
    public class SelectionRegion {
        public int displayWidth; // 放大后界面宽度
        public int displayHeight; // 放大后界面高度
        public int selBeginX; // 选中区域的起始 X坐标
        public int selBeginY; // 选中区域的起始Y坐标
        public int selEndX; // 选中区域的终点X坐标
        public int selEndY; // 选中区域的终点Y坐标
        public int[] reserve = new int[2]; // 保留

        public int getDisplayHeight() {
            return displayHeight;
        }

        public int getDisplayWidth() {
            return displayWidth;
        }

        /**
         * Returns the backing array itself, so a caller writing into it changes this region's
         * reserve values.
         */
        public int[] getReserve() {
            return reserve;
        }

        public int getSelBeginX() {
            return selBeginX;
        }

        public int getSelBeginY() {
            return selBeginY;
        }

        public int getSelEndX() {
            return selEndX;
        }

        public int getSelEndY() {
            return selEndY;
        }
    }

    /**
     * The fields are package-private fixed-size buffers with getters only, so only code in
     * com.sdk.interfance can assign them.
     */
    public class NetworkConfig {
        byte[] szMac = new byte[36]; // 物理地址，格式如 ：aa:bb:cc:dd:ee:ff
        byte[] szIPAddr = new byte[64]; // ip地址或域名
        byte upIpMode; // 1- 使用静态 IP 地址, 2- 自动获取(动态主机配置协议) IP 地址, 3- 使用 PPOE
        byte[] szMark = new byte[36]; // 子网掩码
        byte[] szGateway = new byte[36]; // 网关
        byte[] szPassword = new byte[64]; // ppoe 的密码
        byte[] szDdns1 = new byte[36]; // DDNS 1，格式如xxx.xxx.xxx.xxx
        byte[] szDdns2 = new byte[36]; // DDNS 2，格式如xxx.xxx.xxx.xxx

        /**
         * Each array getter returns the backing buffer, not a copy, so writes by the caller change
         * this config.
         */
        public byte[] getSzDdns1() {
            return szDdns1;
        }

        public byte[] getSzDdns2() {
            return szDdns2;
        }

        public byte[] getSzGateway() {
            return szGateway;
        }

        public byte[] getSzIPAddr() {
            return szIPAddr;
        }

        public byte[] getSzMac() {
            return szMac;
        }

        public byte[] getSzMark() {
            return szMark;
        }

        public byte[] getSzPassword() {
            return szPassword;
        }

        public byte getUpIpMode() {
            return upIpMode;
        }
    }

    /**
     * As a static nested class, it can be created without an SdkStructs instance. Values arrive
     * through the setters, and only ulFrameIndex, mFrameType and mLiveHandle have getters.
     */
    public static class FrameInfo {
        public int nStructSize;        // 该结构体的大小
        public int mFrameType=0;          //码流数据类型
        public long mLiveHandle=0;
        public int chlNodeID;          //通道
        public int nEncodeType;        //数据压缩类型
        public byte byChannels;        //通道数
        public int nBand;              //采样率
        public int nWidth;             //视频的宽
        public int nHeight;            //视频的高
        public long ulTimestamp;       //时间戳
        public int ulFrameIndex;       //帧序号
        public int isKeyFrame;         //是否为关键帧
        public int nPacketType;        //当前是第几包
        public long ulRelativeTime=0;                //相对时间戳
        public int FrameRate;               //帧

        /**
         * Returns the constant 42 and does not compute anything from the fields.
         */
        public static int GetSize() {
            return 42;
        }
        public int getUlFrameIndex(){
            return ulFrameIndex;
        }

        public int getmFrameType(){return mFrameType;}

        public long getmLiveHandle(){return mLiveHandle;}

        public void setFrameRate(int frameRate){FrameRate=frameRate;}

        public void setKeyFrame(int keyFrame){isKeyFrame=keyFrame;}

        public void setUlFrameIndex(int ulFrameIndex){this.ulFrameIndex=ulFrameIndex;}

        public void setUlRelativeTime(long ulRelativeTime){this.ulRelativeTime=ulRelativeTime;}

        public void setUlTimestamp(long ulTimestamp){this.ulTimestamp=ulTimestamp;}

        public void setbyChannels(byte byChannels){this.byChannels=byChannels;}

        public void setchlNodeID(int chlNodeID){this.chlNodeID=chlNodeID;}

        public void setmFrameType(int mFrameType){this.mFrameType=mFrameType;}

        public void setmLiveHandle(long mLiveHandle){this.mLiveHandle=mLiveHandle;}

        public void setnBand(int nBand){this.nBand=nBand;}

        public void setnEncodeType(int nEncodeType){this.nEncodeType=nEncodeType;}

        public void setnHeight(int nHeight){this.nHeight=nHeight;}

        public void setnPacketType(int nPacketType){this.nPacketType=nPacketType;}

        public void setnStructSize(int nStructSize){this.nStructSize=nStructSize;}

        public void setnWidth(int nWidth){this.nWidth=nWidth;}
    }
}
