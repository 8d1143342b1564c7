/*
 * Wraps a user returned by contact search, copying only its id and object id. Three separate flags
 * record which phone fields matched the search.
 */
package com.belrazo.binder.model.vo;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.UserObject;

/**
 * Item for contact search result list
 */
public class UserContactSearchItem extends UserObject
{
    /**
     * The three flags are independent, so more than one can be true at once.
     */
    private boolean phoneNumMatched;

    private boolean extPhoneNumMatched;

    private boolean workPhoneNumMatched;

    /**
     * Copies only id and objectId. Every other UserObject field keeps its default.
     */
    public UserContactSearchItem(@NonNull UserObject userObject)
    {
        super.setId(userObject.getId());
        super.setObjectId(userObject.getObjectId());
    }

    public boolean isPhoneNumMatched()
    {
        return phoneNumMatched;
    }

    public void setIsPhoneNumMatched(boolean phoneNumMatched)
    {
        this.phoneNumMatched = phoneNumMatched;
    }

    public boolean isExtPhoneNumMatched()
    {
        return extPhoneNumMatched;
    }

    public void setIsExtPhoneNumMatched(boolean extPhoneNumMatched)
    {
        this.extPhoneNumMatched = extPhoneNumMatched;
    }

    public boolean isWorkPhoneNumMatched()
    {
        return workPhoneNumMatched;
    }

    public void setIsWorkPhoneNumMatched(boolean workPhoneNumMatched)
    {
        this.workPhoneNumMatched = workPhoneNumMatched;
    }
}
