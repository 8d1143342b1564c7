/*
 * Tracks which outstanding requests are file uploads, mapping each request id to the id of the
 * file being uploaded. Entries can be dropped by request id when a request finishes, or by file id
 * for every request of that file. put records a request only when it is flagged as a file upload.
 * cancelUploadingFile clears the file's entries before it sends CANCEL_UPLOAD_FILE. The map lives
 * in a singleton object and is shared process-wide.
 */
package com.belrazo.isdk.impl

import com.belrazo.binder.model.ResponseUtils
import com.belrazo.binder.model.SdkFactory
import com.belrazo.binder.model.entity.BinderFile
import com.belrazo.binder.model.interactor.Interactor
import com.belrazo.isdk.protocol.JsonRequest
import com.belrazo.util.Log
import java.util.UUID

private const val TAG = "FileUploadingMgr"

/**
 * File Uploading Manager
 */
object FileUploadingMgr {
    // map of requestId to fileId
    private val uploadingFileIds = mutableMapOf<String, String>()

    fun put(req: JsonRequest) {
        // The file id comes from the request's "upload_file_id" data item, and is empty when
        // absent.
        put(req, getFileId(req))
    }

    fun put(req: JsonRequest, fileId: String) {
        if (req.isFileUploading) {
            Log.d(TAG, "put: " + req.requestId + " into it")
            // A second put with the same request id replaces the earlier file id.
            uploadingFileIds[req.requestId] = fileId
        }
    }

    // The upload's file id; a CREATE_FILE learns it only from its response (see put(req, fileId)).
    private fun getFileId(req: JsonRequest): String = req.data?.optString("upload_file_id") ?: ""

    fun removeByRequestId(requestId: String?) {
        // A null or unknown id removes nothing and logs nothing.
        uploadingFileIds.remove(requestId)?.let {
            Log.d(TAG, "removeByRequestId: $requestId removed")
        }
    }

    fun removeByFileId(fileId: String?) {
        // Matching keys are gathered first, because removing from the map while iterating its
        // entries would throw ConcurrentModificationException. Example: {r1→f1, r2→f1, r3→f2} with
        // f1 leaves {r3→f2}.
        val filtered = mutableMapOf<String, String>()
        uploadingFileIds.entries.forEach {
            if (it.value == fileId) {
                filtered[it.key] = it.value
            }
        }
        filtered.entries.forEach() { entry ->
            uploadingFileIds.remove(entry.key)?.let {
                Log.d(TAG, "removeByFileId: ${entry.key} removed")
            }
        }
    }

    /**
     * Every read of this property writes a debug log line.
     */
    val isEmpty: Boolean
        get() = uploadingFileIds.isEmpty().also {
            Log.d(TAG, "isEmpty: $it")
        }

    fun clear() {
        Log.d(TAG, "clear: ")
        uploadingFileIds.clear()
    }

    fun cancelUploadingFile(file: BinderFile, callback: Interactor.Callback<Void>) {
        Log.d(TAG, "cancelUploadingFile: file=$file")
        val req = JsonRequest("CANCEL_UPLOAD_FILE")
        req.requestId = UUID.randomUUID().toString()
        req.objectId = file.objectId
        req.addDataItem("files", listOf(file.id))
        // Entries are dropped before the request is sent, whatever the server answers.
        removeByFileId(file.id)
        SdkFactory.getBinderSdk().sendRequest(req, ResponseUtils.responseWithNull(callback))
    }
}
