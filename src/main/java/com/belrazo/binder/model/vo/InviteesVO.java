package com.belrazo.binder.model.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The people to invite, by kind. Lists without a setter are filled in place through their getter;
 * org ids map each org to the unique ids invited from it.
 */
public class InviteesVO
{
    private List<String> userIds = new ArrayList<String>();

    private List<String> emails = new ArrayList<String>();

    private List<String> uniqueIds = new ArrayList<String>();

    private final List<String> teamIds = new ArrayList<String>();

    private final List<String> phoneNumbers = new ArrayList<String>();

    private final Map<String, List<String>> orgIds = new HashMap<String, List<String>>();

    public List<String> getUserIds()
    {
        return userIds;
    }

    public void setUserIds(List<String> userIds)
    {
        this.userIds = userIds;
    }

    public List<String> getEmails()
    {
        return emails;
    }

    public void setEmails(List<String> emails)
    {
        this.emails = emails;
    }

    public List<String> getUniqueIds()
    {
        return uniqueIds;
    }

    public void setUniqueIds(List<String> uniqueIds)
    {
        this.uniqueIds = uniqueIds;
    }

    public List<String> getTeamIds()
    {
        return teamIds;
    }

    public List<String> getPhoneNumbers()
    {
        return phoneNumbers;
    }

    public Map<String, List<String>> getOrgIds()
    {
        return orgIds;
    }
}
