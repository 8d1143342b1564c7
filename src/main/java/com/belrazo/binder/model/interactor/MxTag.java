/*
 * Key-value tag entity whose fields are read from EntityBase properties, with the sequence cached
 * after its first nonzero read.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.EntityBase;

public class MxTag extends EntityBase {

    public String getKey() {
        return getProperty("key");
    }

    public String getValue() {
        return getProperty("value");
    }

    public long getSequence() {
        // 0 means the sequence has not been read yet
        if (cachedSequence == 0L) {
            cachedSequence = getPropertyLongValue("sequence");
        }

        return cachedSequence;
    }

    public long getUpdatedTime() {
        return getPropertyLongValue("updated_time");
    }

    @Override
    public String toString() {
        return "MxTag{" +
                "key=" + getKey() +
                ", value=" + getValue() +
                '}';
    }

    /**
     * A stored sequence of 0 cannot be told apart from unread, so it is fetched again on each
     * call.
     */
    private long cachedSequence = 0L;
}
