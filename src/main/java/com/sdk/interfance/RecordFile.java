/*
 * Describes one recording entry: channel, index, type, partition, a lock flag, and start and stop
 * times kept in java.util.Date objects. Times go in and out as six ints through Date's deprecated
 * field accessors, so setStartTime, setStopTime and the getters all use years since 1900 and
 * 0-based months. Only setDate takes a calendar year and a 1-based month and converts them.
 */
package com.sdk.interfance;

import java.util.Date;

public class RecordFile {
    public int dwChannel;	///<通道号
    public Date startTime;	///<开始时间
    public Date stopTime;	///<结束时间
    public int dwFileIndex;	///<文件索引
    public int dwRecType;	///<录象类型
    public int dwPartition;	///<录象文件所属硬盘分区
    public int bFileLocked;	///<是否锁定

    public RecordFile(){
        this.startTime = new Date();
        this.stopTime = new Date();
    }

    public void setDwChannel(int dwChannel) {
        this.dwChannel = dwChannel;
    }

    public void setDwFileIndex(int dwFileIndex) {
        this.dwFileIndex = dwFileIndex;
    }

    public void setDwRecType(int dwRecType) {
        this.dwRecType = dwRecType;
    }

    public void setDwPartition(int dwPartition) {
        this.dwPartition = dwPartition;
    }

    public void setbFileLocked(int bFileLocked) {
        this.bFileLocked = bFileLocked;
    }

    /**
     * The Date setters are lenient, so a day past the month's end rolls into the next month. The
     * milliseconds taken at construction time are never cleared.
     */
    public void setStartTime(int year, int month, int day, int hour, int minute, int second)
    {
        this.startTime.setDate(1); // first, so that today's day cannot carry the month over
        this.startTime.setYear(year);
        this.startTime.setMonth(month);
        this.startTime.setDate(day);
        this.startTime.setHours(hour);
        this.startTime.setMinutes(minute);
        this.startTime.setSeconds(second);
    }

    public void setStopTime(int year, int month, int day, int hour, int minute, int second)
    {
        this.stopTime.setDate(1); // first, so that today's day cannot carry the month over
        this.stopTime.setYear(year);
        this.stopTime.setMonth(month);
        this.stopTime.setDate(day);
        this.stopTime.setHours(hour);
        this.stopTime.setMinutes(minute);
        this.stopTime.setSeconds(second);
    }

    /**
     * Changes only the date part of startTime and leaves its time of day and stopTime untouched.
     * For example, setDate(y, 3, 5) stores y - 1900 and month 2, and getStartTime then reports
     * those offset values.
     */
    public void setDate(int year, int month, int day) {
        this.startTime.setDate(1); // first, so that today's day cannot carry the month over
        this.startTime.setYear(year - 1900);
        this.startTime.setMonth(month - 1);
        this.startTime.setDate(day);
    }

    public int getDwChannel() {
        return this.dwChannel;
    }

    public int getDwFileIndex() {
        return this.dwFileIndex;
    }

    public int getDwPartition() {
        return this.dwPartition;
    }

    public int getDwRecType() {
        return this.dwRecType;
    }

    /**
     * Returns a fresh array ordered year, month, day, hour, minute, second, using the same offsets
     * the setters accept.
     */
    public int[] getStartTime() {
        return new int[]{this.startTime.getYear(), this.startTime.getMonth(), this.startTime.getDate(), this.startTime.getHours(), this.startTime.getMinutes(), this.startTime.getSeconds()};
    }

    public int[] getStopTime() {
       return new int[]{this.stopTime.getYear(), this.stopTime.getMonth(), this.stopTime.getDate(), this.stopTime.getHours(), this.stopTime.getMinutes(), this.stopTime.getSeconds()};
    }

    public int getbFileLocked() {return this.bFileLocked;}

}
