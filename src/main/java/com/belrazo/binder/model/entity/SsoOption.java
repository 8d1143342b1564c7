/*
 * Holds an immutable set of sign-on details, two name and id pairs plus an update time, that can
 * be passed between Android components through a Parcel. writeToParcel writes the five fields in a
 * fixed order and CREATOR reads them back in that same order to build an equal-valued copy.
 */
package com.belrazo.binder.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

public final class SsoOption implements Parcelable {
    public final String internalIdpName;
    public final String internalIdpId;
    public final String clientIdpName;
    public final String clientIdpId;
    public final long updateTime;

    /**
     * Leaves all four strings null and updateTime zero.
     */
    public SsoOption() {
        this(null, null, null, null, 0);
    }

    public SsoOption(String internalIdpName, String internalIdpId, String clientIdpName, String clientIdpId, long updateTime) {
        this.internalIdpName = internalIdpName;
        this.internalIdpId = internalIdpId;
        this.clientIdpName = clientIdpName;
        this.clientIdpId = clientIdpId;
        this.updateTime = updateTime;
    }

    @Override
    public String toString() {
        return "SsoOption{" +
                "clientIdpName='" + clientIdpName + '\'' +
                ", clientIdpId='" + clientIdpId + '\'' +
                ", internalIdpName='" + internalIdpName + '\'' +
                ", internalIdpId='" + internalIdpId + '\'' +
                ", updateTime=" + updateTime +
                '}';
    }

    @Override
    public int describeContents() {
        // Zero means no file descriptors are among the written contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is four strings then one long; createFromParcel must read in exactly this order,
        // or values land in the wrong fields.
        dest.writeString(internalIdpName);
        dest.writeString(internalIdpId);
        dest.writeString(clientIdpName);
        dest.writeString(clientIdpId);
        dest.writeLong(updateTime);
    }

    public static final Creator<SsoOption> CREATOR = new Creator<SsoOption>() {
        @Override
        public SsoOption createFromParcel(Parcel source) {
            String internalIdpName = source.readString();
            String internalIdpId = source.readString();
            String clientIdpName = source.readString();
            String clientIdpId = source.readString();
            long updateTime = source.readLong();
            return new SsoOption(
                    internalIdpName, internalIdpId,
                    clientIdpName, clientIdpId,
                    updateTime
            );
        }

        @Override
        public SsoOption[] newArray(int size) {
            // Every slot of the returned array starts as null.
            return new SsoOption[size];
        }
    };
}
