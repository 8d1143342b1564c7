package com.belrazo.binder.model.vo;

/**
 * Office hours of one weekday, as configured for the org.
 */
public class OfficeHourConfig extends HourConfig
{
    private String dayOfWeek;

    public String getDayOfWeek()
    {
        return dayOfWeek;
    }

    public void setDayOfWeek(String dayOfWeek)
    {
        this.dayOfWeek = dayOfWeek;
    }
}
