/*
 * Logs the outcome of a binder deletion at debug level, for both success and error, under the
 * workflow library interactor tag.
 */
package com.belrazo.binder.model.interactor

import com.belrazo.util.Log

class DeleteBinderCallback : Interactor.Callback<Void> {
    override fun onCompleted(rsp: Void?) {
        Log.d("WorkflowLibraryInteractor", "deleteBinder: success")
    }

    override fun onError(code: Int, message: String?) {
        Log.d("WorkflowLibraryInteractor", "deleteBinder: errorCode=$code, message=$message")
    }
}
