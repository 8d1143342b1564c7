package com.belrazo.binder.model.interactor

import com.belrazo.binder.model.entity.SignatureFile

/**
 * Picks the signature file whose sequence matches [sequence] from the loaded list
 * and passes it (or null if none matches) to [callback].
 */
class FindESignObjectCallback(
    private val callback: Interactor.Callback<SignatureFile?>?,
    private val sequence: Long
) : Interactor.Callback<List<SignatureFile>> {
    override fun onCompleted(files: List<SignatureFile>?) {
        var file: SignatureFile? = null
        files?.let {
            for (f in it) {
                if (sequence == f.sequence) {
                    file = f
                    break
                }
            }
        }
        // An absent or empty list and a missing match all complete with null, never onError, so
        // callers must handle a null file.
        callback?.onCompleted(file)
    }

    override fun onError(errorCode: Int, message: String?) {
        callback?.onError(errorCode, message)
    }
}
