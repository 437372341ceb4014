/*
 * Mutable log entry holding a time, a 36-byte user buffer, major and minor type codes, and a
 * remote host address stored as an int, all filled through setters.
 */
package com.sdk.interfance;

import java.util.Date;

public class LogRecord {

    public LogRecord(){
        strLogTime = new Date();
        this.sNetUser = new byte[36];
    }
    public Date strLogTime;
    public byte[] sNetUser;
    public int dwMajorType;
    public int dwMinorType;
    public int dwRemoteHostAddr;


    /**
     * Values pass straight to Date's deprecated setters, so year means years since 1900 and month
     * is 0-based. The setters are lenient and roll an out-of-range day into the next month, and
     * the milliseconds from construction time stay.
     */
    public void setLogTime(int year, int month, int day, int hour, int minute, int second) {
        this.strLogTime.setDate(1); // first, so that today's day cannot carry the month over
        this.strLogTime.setYear(year);
        this.strLogTime.setMonth(month);
        this.strLogTime.setDate(day);
        this.strLogTime.setHours(hour);
        this.strLogTime.setMinutes(minute);
        this.strLogTime.setSeconds(second);
    }

    public void setsNetUser(byte[] bytes) {
        this.sNetUser = bytes;
    }

    public void setDwMajorType(int dwMajorType) {
        this.dwMajorType = dwMajorType;
    }

    public void setDwMinorType(int dwMinorType) {
        this.dwMinorType = dwMinorType;
    }

    public void setDwRemoteHostAddr(int dwRemoteHostAddr) {
        this.dwRemoteHostAddr = dwRemoteHostAddr;
    }
}
