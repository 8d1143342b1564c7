package com.belrazo.binder.model.vo;

/**
 * The opening hours of one day of the org: closed, or open from the start to the end time.
 */
public abstract class HourConfig
{
    private boolean closed;

    private String startTime;

    private String endTime;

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
