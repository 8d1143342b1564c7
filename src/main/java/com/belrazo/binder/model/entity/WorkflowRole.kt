/*
 * Models a workflow role as a parcelable user object, whose name is roleLabel and whose user id
 * wraps roleName in a literal ${...} placeholder. The Parceler writes the four constructor values
 * and then both default ids, and create must read them in that same order.
 */
package com.belrazo.binder.model.entity

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

@Parcelize
class WorkflowRole(
    val roleName: String, // var name without ${...}
    val roleLabel: String, // label, also returned as the name
    val roleStringValue: String? = null,
    val isViewerRole: Boolean = false
) : UserObject(), Parcelable {

    var defaultUserId: String? = null
    var defaultTeamId: String? = null

    override fun getFirstName(): String {
        // Commas count as spaces, so "Smith, Jo" yields "Smith".
        return name.replace(',', ' ').substringBefore(' ')
    }

    override fun getLastName(): String {
        // With no space, substringAfter returns "", giving an empty last name.
        return name.replace(',', ' ').substringAfter(' ', "").trim()
    }


    override fun getName(): String {
        return roleLabel
    }

    val isUnassigned: Boolean
        get() = roleStringValue.isNullOrEmpty()


    override fun getUserId(): String {
        // The escaped dollar produces a literal "${", so roleName "approver" becomes
        // "${approver}".
        return "\${${roleName}}"
    }


    override fun toString(): String {
        return "WorkflowRole(roleName='$roleName', roleLabel='$roleLabel', roleStringValue=$roleStringValue)"
    }

    companion object : Parceler<WorkflowRole> {
        override fun WorkflowRole.write(parcel: Parcel, flags: Int) {
            parcel.writeString(roleName)
            parcel.writeString(roleLabel)
            parcel.writeString(roleStringValue)
            // Any nonzero int reads back as true in create.
            parcel.writeInt(if (isViewerRole) 1 else 0)
            parcel.writeString(defaultUserId)
            parcel.writeString(defaultTeamId)
        }

        override fun create(parcel: Parcel): WorkflowRole {
            // The !! reads throw if either leading string comes back null.
            return WorkflowRole(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readInt() != 0
            ).apply {
                // These vars are not constructor parameters, so they are set after construction.
                defaultUserId = parcel.readString()
                defaultTeamId = parcel.readString()
            }
        }
    }

}
