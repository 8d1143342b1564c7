package com.belrazo.binder.model.vo;

/**
 * Office hours of one specific date that override the weekday hours.
 */
public class SpecialHourConfig
{
    private String dayOfYear;

    private boolean closed;

    private String startTime;

    private String endTime;

    public String getDayOfYear()
    {
        return dayOfYear;
    }

    public void setDayOfYear(String dayOfYear)
    {
        this.dayOfYear = dayOfYear;
    }

    public boolean isClosed()
    {
        return closed;
    }

    public void setClosed(boolean closed)
    {
        this.closed = closed;
    }

    public String getStartTime()
    {
        return startTime;
    }

    public void setStartTime(String startTime)
    {
        this.startTime = startTime;
    }

    public String getEndTime()
    {
        return endTime;
    }

    public void setEndTime(String endTime)
    {
        this.endTime = endTime;
    }
}
