/*
 * Plain holder for one integer setting's minimum, maximum, default and current value. The
 * minimum's setter is named seMinValue, and the setters store values without comparing them.
 */
package com.sdk.interfance;

public class ParamRange {
    public int minValue;
    public int maxValue;
    public int defaultValue;
    public int curValue;

    public void seMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setDefaultValue(int defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setCurValue(int curValue) {
        this.curValue = curValue;
    }
}
