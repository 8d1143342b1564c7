/*
 * Keeps a per-binder cache of signature pages keyed by page id, filled from a subscribed
 * "RETRIEVE_LIST" request for the binder's "pages" property. subscribePages first resets the
 * previous listener and the cache. It then registers a listener under a fresh random request id
 * and only afterwards sends the long request carrying that id. The first answer arrives through
 * onExecute, which adds any unseen pages and hands the whole cache to the caller. Later pushes
 * reach onPagesUpdate, which does nothing, so the cache holds only the first answer's pages until
 * the next subscribe or cleanup.
 */
package com.belrazo.core

import com.belrazo.binder.model.SdkFactory
import com.belrazo.binder.model.entity.BinderFolder
import com.belrazo.binder.model.entity.BinderObject
import com.belrazo.binder.model.entity.BinderPage
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.interactor.Interactor
import com.belrazo.isdk.MxBinderSdk
import com.belrazo.isdk.protocol.JsonRequest
import com.belrazo.isdk.protocol.JsonResponse
import com.belrazo.isdk.protocol.JsonResponseData
import com.belrazo.util.Log
import java.util.UUID

private const val TAG = "SignFolderModel"

/**
 * Folder model for signature documents; only pages are subscribed, files are not supported.
 */
class SignFolderModel(binder: BinderObject) : FolderModel(binder, null) {

    /**
     * Backed by a LinkedHashMap, so the list given to callbacks keeps the order in which page ids
     * first appeared.
     */
    private val pagesById = mutableMapOf<String, BinderPage>()

    override fun subscribePages(parent: BinderFolder?, callback: Interactor.Callback<List<BinderPage>>?) {
        // unregister the previous listener and drop cached pages
        unsubscribeListener()
        pagesById.clear()
        val req = JsonRequest("RETRIEVE_LIST")
        // The new id is stored in the shared requestId field, which is then copied onto the
        // request so the response can be matched to this listener.
        requestId = UUID.randomUUID().toString()
        SdkFactory.getBinderSdk().registerSubscribeListener(requestId, object : MxBinderSdk.OnSubscribeListener {
            override fun onExecute(resp: JsonResponse, requestId: String) = handlePagesResponse(resp, callback)

            override fun onResponse(resp: JsonResponse, requestId: String) {
                onPagesUpdate(resp)
            }
        })

        req.requestId = requestId
        // With no parent folder, an empty item id is sent.
        req.itemId = parent?.id ?: ""
        req.objectId = binder.objectId
        req.setSubscribe(true)
        req.addDataItem("property", "pages")
        Log.i(TAG, "subscribePages(), req={}", req)
        SdkFactory.getBinderSdk().sendLongRequest(req)
    }

    override fun subscribeFiles(parent: BinderFolder?, callback: Interactor.Callback<List<EntityBase>>?) =
        TODO("Not supported")

    // Subscription updates are currently ignored
    private fun onPagesUpdate(resp: JsonResponse) {
    }

    override fun cleanup() {
        super.cleanup()
        pagesById.clear()
    }

    private fun handlePagesResponse(resp: JsonResponse?, callback: Interactor.Callback<List<BinderPage>>?) {
        if (resp == null) {
            Log.w(TAG, "handlePagesResponse(), no response content!")
            return
        }
        if (resp.codeType == JsonResponse.ResponseCodeType.SUCCESS) {
            val datas = resp.datas
            if (datas != null) {
                val pages: List<JsonResponseData> = datas.datasWithKey("pages")
                for (data in pages) {
                    val pageId = data.stringValueWithKey("id")
                    // Only ids not yet cached get a new BinderPage; an id repeated in the
                    // response, such as "p1" twice, yields one entry.
                    if (pagesById[pageId] == null) {
                        // new one
                        val p = BinderPage()
                        p.id = pageId
                        p.objectId = binder.objectId
                        pagesById[pageId] = p
                    }
                }
            }
            // Even when the response has no data, the callback still gets the cache, which after
            // the reset in subscribePages is an empty list.
            callback?.onCompleted(pagesById.values.toList())
        } else {
            // On a failure code the cache is left unchanged and only the error code and
            // description are passed on.
            callback?.onError(resp.errorCode, resp.errorDescription)
        }
    }
}
