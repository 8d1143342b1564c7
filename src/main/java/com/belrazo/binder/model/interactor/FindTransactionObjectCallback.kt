package com.belrazo.binder.model.interactor

import com.belrazo.binder.model.entity.BinderTransaction

/**
 * Picks the transaction whose sequence matches [sequence] from the loaded list
 * and passes it (or null if none matches) to [callback].
 */
class FindTransactionObjectCallback(
    private val callback: Interactor.Callback<BinderTransaction?>?,
    private val sequence: Long
) : Interactor.Callback<List<BinderTransaction>> {
    override fun onCompleted(transactions: List<BinderTransaction>?) {
        var transaction: BinderTransaction? = null
        transactions?.let {
            for (t in it) {
                if (sequence == t.sequence) {
                    transaction = t
                    // Stops at the first match, so with repeated sequences the earliest
                    // transaction in list order is returned.
                    break
                }
            }
        }
        callback?.onCompleted(transaction)
    }

    /**
     * Errors pass through unchanged and no lookup runs.
     */
    override fun onError(errorCode: Int, message: String?) {
        callback?.onError(errorCode, message)
    }
}
