/*
 * Holds one encoding-stream capability record and converts it to and from bytes: size, resolution,
 * frame rate, encode type, quality, bitrate bounds and a 16-entry bitrate table. deserialize reads
 * the fields in declaration order from data after offset. serialize writes the same order into a
 * GetStructSize()-long array with ByteConverter's le_ helpers, so the two methods must change
 * together.
 */
package com.sdk.interfance;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

//编码设备支持的码流信息
public class EncodeParam {
    EncodeParam(){
    }
    public int iSize;           //结构自身大小
    public int resolution;      //码流分辨率
    public short rate;          //码流帧率
    public short encodeType;	//编码格式
    public short quality;       //图像质量
    public short minBitrate;    //最小码流
    public short maxBitrate;    //最大码流
    public short[] bitrateRange = new short[16];	//范围

    /**
     * Consumes 4+4+5*2+16*2 = 50 bytes after offset. The offset skip copies data's leading bytes
     * onto themselves only to advance the stream, and each 2-byte read refreshes just the first
     * two cells of the shared buffer.
     */
    public static EncodeParam deserialize(byte[] data, int offset) throws IOException {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        ByteConverter byteConverter = new ByteConverter();
        EncodeParam encodeParam = new EncodeParam();
        // skip the leading bytes up to offset
        dataInputStream.read(data, 0, offset);
        byte[] bytes = new byte[4];

        dataInputStream.read(bytes, 0, 4);
        encodeParam.iSize = byteConverter.bytes2int(bytes);

        dataInputStream.read(bytes, 0, 4);
        encodeParam.resolution = byteConverter.bytes2int(bytes);

        dataInputStream.read(bytes, 0, 2);
        encodeParam.rate = byteConverter.bytes2short(bytes);

        dataInputStream.read(bytes, 0, 2);
        encodeParam.encodeType = byteConverter.bytes2short(bytes);

        dataInputStream.read(bytes, 0, 2);
        encodeParam.quality = byteConverter.bytes2short(bytes);

        dataInputStream.read(bytes, 0, 2);
        encodeParam.minBitrate = byteConverter.bytes2short(bytes);

        dataInputStream.read(bytes, 0, 2);
        encodeParam.maxBitrate = byteConverter.bytes2short(bytes);

        for (int i = 0; i < 16; ++i) {
            dataInputStream.read(bytes, 0, 2);
            encodeParam.bitrateRange[i] = byteConverter.bytes2short(bytes);
        }
        inputStream.close();
        dataInputStream.close();
        return encodeParam;
    }

    public static int GetStructSize() {
        return 52;
    }

    /**
     * Returns a new 52-byte array whose fields fill offsets 0 to 49, so the last two bytes keep
     * Java's default zero. offset tracks each write: 8 after the two ints, 18 after the five
     * shorts and 50 after the table.
     */
    public byte[] serialize() {
        int offset = 0;
        byte[] data = new byte[GetStructSize()];
        ByteConverter.le_int2byteArray(iSize, data, offset);
        offset += 4;
        ByteConverter.le_int2byteArray(resolution, data, offset);
        offset += 4;
        ByteConverter.le_short2byteArray(rate, data, offset);
        offset += 2;
        ByteConverter.le_short2byteArray(encodeType, data, offset);
        offset += 2;
        ByteConverter.le_short2byteArray(quality, data, offset);
        offset += 2;
        ByteConverter.le_short2byteArray(minBitrate, data, offset);
        offset += 2;
        ByteConverter.le_short2byteArray(maxBitrate, data, offset);
        offset += 2;
        for(int i = 0; i < 16; ++i) {
            ByteConverter.le_short2byteArray(bitrateRange[i], data, offset);
            offset += 2;
        }

        return data;
    }
}
