/*
 * Holds search criteria: chnn and type ints plus a start time and an end time, each kept in a Date
 * created at construction.
 */
package com.sdk.interfance;

import java.util.Date;

public class RecordSearchParam {

    public Date startTime;
    public Date endTime;
    public int chnn;
    public int type;

    public RecordSearchParam(){
        startTime = new Date();
        endTime = new Date();
    }

    /**
     * Year is passed unchanged as years since 1900 and month as 0-based to Date's lenient setters.
     * Seconds are set, but the milliseconds from construction remain.
     */
    public void setStartTime(int year, int month, int day, int hour, int minute, int second) {
        this.startTime.setDate(1); // first, so that today's day cannot carry the month over
        this.startTime.setYear(year);
        this.startTime.setMonth(month);
        this.startTime.setDate(day);
        this.startTime.setHours(hour);
        this.startTime.setMinutes(minute);
        this.startTime.setSeconds(second);
    }

    /**
     * Uses the same conventions as setStartTime, applied to endTime.
     */
    public void setEndTime(int year, int month, int day, int hour, int minute, int second) {
        this.endTime.setDate(1); // first, so that today's day cannot carry the month over
        this.endTime.setYear(year);
        this.endTime.setMonth(month);
        this.endTime.setDate(day);
        this.endTime.setHours(hour);
        this.endTime.setMinutes(minute);
        this.endTime.setSeconds(second);
    }

    public void setChnn(int chnn) {
        this.chnn = chnn;
    }

    public void setType(int type) {
        this.type = type;
    }


}
