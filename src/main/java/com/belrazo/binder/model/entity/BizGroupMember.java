/*
 * Represents a member of a business group, reading status, role flags, order number, access list
 * and distribution-list roles from named properties. It is Parcelable, but only the object id and
 * id go into the parcel, so the checked flag and local email are lost across parcelling. getEmail
 * prefers the property-backed email and falls back to a locally set one.
 */
package com.belrazo.binder.model.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BizGroupMember extends UserObject implements Parcelable {
    /**
     * Recreates members through the protected Parcel constructor, which must read fields in the
     * order writeToParcel writes them.
     */
    public static final Creator<BizGroupMember> CREATOR = new Creator<BizGroupMember>() {
        @Override
        public BizGroupMember createFromParcel(Parcel source) {
            return new BizGroupMember(source);
        }

        @Override
        public BizGroupMember[] newArray(int size) {
            return new BizGroupMember[size];
        }
    };
    private boolean checked;

    private String email = "";

    @Deprecated
    public BizGroupMember() {}

    /**
     * Reads object id then id, matching the write order in writeToParcel.
     */
    protected BizGroupMember(Parcel in) {
        super.setObjectId(in.readString());
        super.setId(in.readString());
    }

    public BizGroupMember(String objectId, String id) {
        super(objectId, id);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mObjectId);
        dest.writeString(mId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

    /**
     * Pending means the "status" property equals 30.
     */
    public boolean isPending() {
        return super.getPropertyIntValue("status") == 30;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Falls back to Float.MAX_VALUE when the property is absent, so members without an order
     * number compare greater than those with one.
     */
    public float getOrderNumber() {
        return super.getPropertyFloatValue("order_number", Float.MAX_VALUE);
    }

    public int getStatus() {
        return getPropertyIntValue("status");
    }

    public boolean isTeamAdmin() {
        return getPropertyBoolValue("is_group_admin");
    }

    public boolean isTeamOwner() {
        return getPropertyBoolValue("is_group_owner");
    }

    /**
     * Parses the "acl" property as JSON; if it is empty or not valid JSON, the role is built from
     * null with only the internal-user flag.
     */
    public UserRole getACL() {
        final String rawACL = getRawACL();
        if (!StringUtils.isEmpty(rawACL)) {
            try {
                JSONObject json = new JSONObject(rawACL);
                return UserRole.from(new JsonResponseData(json), isInternalUser());
            } catch (JSONException e) {
                Log.e("BizGroupMember", "getACL failed");
            }
        }

        return UserRole.from(null, isInternalUser());
    }

    public String getRawACL() {
        return getProperty("acl");
    }

    /**
     * The locally set email, initially the empty string, is used only when the inherited email is
     * empty.
     */
    @Override
    public String getEmail() {
        return TextUtils.isEmpty(super.getEmail()) ? email : super.getEmail();
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Returns an empty list rather than null when the property is absent; each role carries the id
     * and this member's object id.
     */
    public List<CDLRole> getCDLRoles() {
        List<String> roles = super.getPropertyStringArrayValue("client_distribution_list");
        List<CDLRole> cdlRoles = new ArrayList<>();
        if (roles == null) {
            return cdlRoles;
        }
        for (String id : roles) {
            CDLRole cdlRole = new CDLRole();
            cdlRole.setId(id);
            cdlRole.setObjectId(mObjectId);
            cdlRoles.add(cdlRole);
        }
        return cdlRoles;
    }
}
