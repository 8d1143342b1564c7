/*
 * Wraps a BinderTransaction so it can be shown as a BinderFolder. The init block copies the
 * transaction's ids, and most getters read straight from the wrapped transaction. Files, updated
 * time and back folder all come from the transaction's references whose type is 0 or 5, and each
 * of those methods applies the same filter. Parceling writes only the transaction, and the Parcel
 * constructor reads it back and runs the same init, so the ids are restored from it.
 */
package com.belrazo.binder.model.entity

import android.os.Parcel
import android.os.Parcelable

data class TxnFolder(private val txn: BinderTransaction) : BinderFolder(), Parcelable {
    init {
        mId = txn.mId
        mObjectId = txn.mObjectId
    }

    val step: WorkflowStep?
        get() = txn.workflowStep

    val transaction: BinderTransaction
        get() = txn

    /**
     * Throws a NullPointerException if the parcel yields no transaction at this position.
     */
    constructor(parcel: Parcel) : this(parcel.readParcelable<BinderTransaction>(BinderTransaction::class.java.classLoader)!!) {
    }

    override fun getName(): String {
        return txn.title
    }

    override fun getUpdatedTime(): Long {
        //latest updated time among the references of type 0 or 5
        val refs = txn.getReferences { it.type == 0 || it.type == 5 }
        if (refs.isEmpty()) {
            return txn.updatedTime
        } else {
            // Seeds the fold with the first reference's time, so times 5, 9 and 7 yield 9, and the
            // transaction's own time is not considered here.
            return refs.fold(refs[0].updatedTime) { acc, ref -> Math.max(acc, ref.updatedTime) }
        }
    }

    override fun getCreatedTime(): Long {
        return txn.createdTime
    }

    override fun getSubFiles(): MutableList<BinderFile> {
        //collect the files of the references of type 0 or 5
        val refs = txn.getReferences { it.type == 0 || it.type == 5 }
        val files: MutableList<BinderFile> = mutableListOf()
        refs.forEach {
            val objs = it.files
            for (obj in objs) {
                if (obj is BinderFile) {
                    files.add(obj)
                }
            }
        }
        return files
    }

    override fun getType(): Int {
        return 20
    }

    fun getActionType(): Int {
        return txn.type
    }

    fun getActionStatus(): Int {
        return txn.status
    }

    override fun getParent(): BinderFolder? {
        // Has no parent; backFolder gives the parent of its first file instead.
        return null
    }

    override fun getSequence(): Long {
        return txn.sequence
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(txn, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun backFolder(): BinderFolder? {
        //parent folder of the first file among the references of type 0 or 5
        val refs = txn.getReferences { it.type == 0 || it.type == 5 }
        refs.forEach { ref ->
            val objs = ref.getFiles()
            for (obj in objs) {
                if (obj is BinderFile) {
                    // Returns on the first BinderFile found, searching references in order and
                    // then files in order.
                    return obj.parent
                }
            }
        }
        return null
    }

    companion object CREATOR : Parcelable.Creator<TxnFolder> {
        override fun createFromParcel(parcel: Parcel): TxnFolder {
            return TxnFolder(parcel)
        }

        override fun newArray(size: Int): Array<TxnFolder?> {
            return arrayOfNulls(size)
        }
    }
}
