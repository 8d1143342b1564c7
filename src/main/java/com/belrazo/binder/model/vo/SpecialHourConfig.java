package com.belrazo.binder.model.vo;

/**
 * Office hours of one specific date that override the weekday hours.
 */
public class SpecialHourConfig extends HourConfig
{
    private String dayOfYear;

    public String getDayOfYear()
    {
        return dayOfYear;
    }

    public void setDayOfYear(String dayOfYear)
    {
        this.dayOfYear = dayOfYear;
    }
}
