/*
 * Builds workflow template requests, sends them through the binder SDK and reports the results to
 * Interactor callbacks. The two listing functions wrap the SDK callback in a cancellable
 * coroutine. Each one clears and refills a shared map keyed by template id, then resumes with a
 * snapshot list of it. retrieveTemplates and retrieveFolderTemplates run these listings on the
 * main scope. useTemplate turns CreateFlowData into a USE_WORKFLOW_TEMPLATE request. Its reply
 * handler reports the new board id, or deletes the board named in a 413 error. copyTemplate sends
 * COPY_WORKFLOW_TEMPLATE and passes the returned board id on unchanged.
 */
package com.belrazo.binder.model.interactor

import android.text.TextUtils
import com.belrazo.binder.model.entity.BinderObject
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.entity.UserObject
import com.belrazo.binder.model.entity.UserTeam
import com.belrazo.binder.model.entity.WorkflowVariable
import com.belrazo.isdk.MxBinderSdk
import com.belrazo.isdk.protocol.JsonRequest
import com.belrazo.isdk.protocol.JsonResponse
import com.belrazo.util.Log
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class WorkflowLibraryInteractorImpl : WorkflowLibraryInteractor
{
    // Written only by retrieveOrgTemplates and cleared at the start of each successful reply. It
    // holds the latest successful org or folder listing, keyed by template id.
    val orgTemplates = mutableMapOf<String, UserBinder>()
    // Written only by retrieveUserTemplates. A failed reply leaves the previous contents in place,
    // because the map is cleared only on success.
    val userTemplates = mutableMapOf<String, UserBinder>()
    // The SDK is looked up on first use, not when the interactor is built.
    private val binderSdkLazy = lazy { com.belrazo.binder.model.SdkFactory.getBinderSdk() }
    private val binderSdk: MxBinderSdk
        get() = binderSdkLazy.value

    override fun retrieveTemplates(callbackContext: Interactor.Callback<List<UserBinder>>?) {
        Log.d("WorkflowLibraryInteractor", "retrieveTemplates: ")
        // The user list is fetched first and the org list second. If the user listing throws, the
        // org request is never sent and only onError runs. Only TemplateListException is caught.
        MainScope().launch {
            try {
                val userTemplates = retrieveUserTemplates()
                val orgTemplates = retrieveOrgTemplates()
                // The result is user templates followed by org templates. An id present in both
                // lists appears twice, because plus does not remove duplicates.
                callbackContext?.onCompleted(userTemplates + orgTemplates)
            } catch (e: TemplateListException) {
                callbackContext?.onError(e.errorCode, e.message)
            }
        }
    }

    override fun useTemplate(data: CreateFlowData, callbackContext: Interactor.Callback<String>?) {
        Log.d("WorkflowLibraryInteractor", "useTemplate: data=$data")
        val req = JsonRequest("USE_WORKFLOW_TEMPLATE").apply {
            // A fresh random id is used for each request, and the request is owned by the current
            // user's id.
            requestId = UUID.randomUUID().toString()
            objectId = MyProfileInteractorImpl.getInstance().currentUser.userId
            // Each text field is sent only when it is non-empty, so a null or "" value leaves its
            // key out entirely.
            if (!TextUtils.isEmpty(data.templateId)) {
                addDataItem("template_board_id", data.templateId)
            }
            if (!TextUtils.isEmpty(data.topic)) {
                addDataItem("name", data.topic)
            }
            if (!TextUtils.isEmpty(data.templateViewToken)) {
                addDataItem("viewtoken", data.templateViewToken)
            }
            if (!TextUtils.isEmpty(data.description)) {
                addDataItem("description", data.description)
            }
            addDataItem("save_as_temp_board", data.isTemp)
            // A negative value means not set; zero is still sent. For example, a dueDate of -1
            // omits due_date, while 0 sends 0.
            if (data.timeForArchiveAfterCompleted >= 0) {
                addDataItem("archive_after", data.timeForArchiveAfterCompleted)
            }
            if (data.dueDate >= 0) {
                addDataItem("due_date", data.dueDate)
            }
            if (data.shadowFlowStepConfigs != null) {
                addDataItem("shadow_flows", data.shadowFlowStepConfigs)
            }
            addDataItem("is_chat_disabled", data.chatDisabled)

            // Each property becomes an object holding its group sequence and value. The array is
            // attached only when it holds at least one entry.
            val propertiesArray = JSONArray()
            data.properties?.let { props ->
                props.forEach { prop ->
                    val obj = JSONObject()
                    obj.put("group_sequence", prop.getGroupPropSequence())
                    obj.put("value", prop.value)
                    propertiesArray.put(obj)
                }
            }
            if (propertiesArray.length() > 0) {
                addDataItem("properties", propertiesArray)
            }

            // The target object is built only when a blank workspace id is given. It is used later
            // only to read members when checking assigned roles.
            val targetBinderObj = if (!TextUtils.isEmpty(data.blankWorkspaceId)) {
                val binderObject = BinderObject(data.blankWorkspaceId)
                addDataItem("target_board_id", data.blankWorkspaceId)
                binderObject
            } else {
                null
            }

            // A sequence of 0 is treated as no existing workflow.
            if (data.existingFlowSequence != 0L) {
                addDataItem("target_workflow_sequence", data.existingFlowSequence)
            }
            addDataItem("no_owner", data.noOwner)
            // The trimmed welcome message is always sent, even when trimming leaves it empty.
            addDataItem("welcome_msg", data.welcomeMessage.trim())
            addDataItem("copy_board_thumbnail", data.copyBoardThumbnail)
            addDataItem("copy_board_banner", data.copyBoardBanner)
            addDataItem("enable_chat_agent", data.enabledAIChat)
            // Variables are gathered in this order: unassigned roles with an empty value, then
            // assigned roles or plain variables, then workspace variables, variables2 and
            // automation role email variables. The same name can be added more than once.
            val variablesArray = JSONArray()
            for (role in data.unassignedRoles) {
                val roleObj = JSONObject()
                roleObj.put("variable_name", role)
                roleObj.put("variable_value", "")
                variablesArray.put(roleObj)
            }
            if (data.assignedRoles.isNotEmpty()) {
                // With no blank workspace this is null, so no user counts as a member and
                // no_auto_invite_role_user is sent as false.
                val binderMembers = targetBinderObj?.members
                for ((key, value) in data.assignedRoles) {
                    val roleObj = JSONObject()
                    roleObj.put("variable_name", key)
                    // A value that is neither a UserObject nor a UserTeam still adds an entry, but
                    // one holding only variable_name.
                    if (value is UserObject) {
                        roleObj.put("variable_value", value.userId)
                        val noNeedAutoInviteKey = "no_auto_invite_role_user"
                        // A user who is already a member of the target binder is not invited again
                        val invited = binderMembers?.firstOrNull { it.userId == value.userId } != null
                        roleObj.put(noNeedAutoInviteKey, invited)
                    } else if (value is UserTeam) {
                        roleObj.put("variable_value", value.teamId)
                        // A team is marked with variable_is_team and never gets the auto-invite
                        // flag.
                        roleObj.put("variable_is_team", true)
                    }
                    variablesArray.put(roleObj)
                }
            } else if (data.variables.isNotEmpty()) {
                for ((key, value) in data.variables) {
                    val variableObj = JSONObject()
                    variableObj.put("variable_name", key)
                    variableObj.put("variable_value", value)
                    variablesArray.put(variableObj)
                }
            }
            // Workspace variables are always typed "string" and tagged with the workspace-variable
            // custom type.
            for ((key, value) in data.wsVariables) {
                val roleObj = JSONObject()
                roleObj.put("variable_name", key)
                roleObj.put("variable_type", "string")
                roleObj.put("var_type_custom", WorkflowVariable.CustomType.VAR_TYPE_WORKSPACE_VARIABLE.type)
                roleObj.put("variable_value", value)
                variablesArray.put(roleObj)
            }
            data.variables2?.let {
                if (it.isNotEmpty()) {
                    for (variable in it) {
                        val roleObj = JSONObject()
                        roleObj.put("variable_name", variable.name)
                        roleObj.put("variable_type", variable.type)
                        roleObj.put("variable_value", variable.string_value)
                        variablesArray.put(roleObj)
                    }
                }
            }
            data.automationRoleEmailVariables?.let {
                if (it.isNotEmpty()) {
                    for (variable in it) {
                        val roleObj = JSONObject()
                        roleObj.put("variable_name", variable.name)
                        roleObj.put("variable_type", variable.type)
                        roleObj.put("variable_value", variable.string_value)
                        variablesArray.put(roleObj)
                    }
                }
            }
            // The variables key is sent only when at least one source added an entry.
            if (variablesArray.length() > 0) {
                addDataItem("variables", variablesArray)
            }
            // Viewer users and viewer teams are each sent only when their list is non-null and
            // non-empty.
            data.addedViewers?.let { roles ->
                roles.userIds?.let {
                    if (it.isNotEmpty()) {
                        addDataItem("viewers", roles.userIds)
                    }
                }

                roles.teamIds?.let {
                    if (it.isNotEmpty()) {
                        addDataItem("viewer_teams", roles.teamIds)
                    }
                }
            }
            // Steps are attached only when the JSON array has at least one element.
            if (data.steps != null && data.steps!!.length() > 0) {
                addDataItem("steps", data.steps)
            }
        }
        Log.d("WorkflowLibraryInteractor", "useTemplate: req=$req")
        binderSdk.sendRequest(req) { response, id ->
            handleUseTemplateResponse(callbackContext, response, id)
        }
    }

    private fun handleUseTemplateResponse(
        callbackContext: Interactor.Callback<String>?, rsp: JsonResponse, id: String?
    ) {
        // A success reply with an empty board_id is reported as error 404 "empty board id". Any
        // code type other than SUCCESS or ERROR calls neither callback.
        when (rsp.codeType) {
            JsonResponse.ResponseCodeType.SUCCESS -> {
                Log.d("WorkflowLibraryInteractor", "useTemplate: success")
                val boardId = rsp.datas.stringValueWithKey("board_id")
                if (!TextUtils.isEmpty(boardId))
                    callbackContext?.onCompleted(boardId)
                else
                    callbackContext?.onError(404, "empty board id")
            }

            JsonResponse.ResponseCodeType.ERROR -> {
                Log.e(
                    "WorkflowLibraryInteractor",
                    "useTemplate: errorCode=${rsp.errorCode}, message=${rsp.errorDescription}"
                )
                // The caller hears about the error first. Any cleanup deletion runs afterwards,
                // and its outcome goes to DeleteBinderCallback, not to callbackContext.
                callbackContext?.onError(rsp.errorCode, rsp.errorDescription)
                val error = rsp.error
                // On error 413, delete the board named in the error data
                if (rsp.errorCode == 413 && error != null) {
                    val boardId = error.stringValueWithKey("board_id")
                    Log.d("WorkflowLibraryInteractor", "useTemplate: boardId=$boardId")
                    if (!TextUtils.isEmpty(boardId)) {
                        // The binder passed to the interactor carries only the board id from the
                        // error data.
                        val binder = BinderObject().apply {
                            this.objectId = boardId
                        }
                        val interactor = BinderInteractorImpl(binder)
                        interactor.deleteBinder(DeleteBinderCallback())
                    }
                }
            }

            else -> {
            }
        }
    }

    override fun copyTemplate(srcTemplate: UserBinder, asTemp: Boolean, callbackContext: Interactor.Callback<String>?) {
        Log.d("WorkflowLibraryInteractor", "copyTemplate: ")
        val request = JsonRequest("COPY_WORKFLOW_TEMPLATE").apply {
            requestId = UUID.randomUUID().toString()
            objectId = MyProfileInteractorImpl.getInstance().currentUser.userId
            addDataItem("template_board_id", srcTemplate.binderId)
            // This is null when the source template has no workflow.
            addDataItem("workflow_sequence", srcTemplate.workflow?.sequence)
            addDataItem("save_as_temp_board", asTemp)
        }
        Log.d("WorkflowLibraryInteractor", "copyTemplate, req={}", request)
        binderSdk.sendRequest(request) { response, id ->
            handleCopyTemplateResponse(callbackContext, response, id)
        }
    }

    private fun handleCopyTemplateResponse(
        callbackContext: Interactor.Callback<String>?, rsp: JsonResponse, id: String?
    ) {
        if (rsp.codeType == JsonResponse.ResponseCodeType.SUCCESS) {
            val boardId = rsp.datas.stringValueWithKey("board_id")
            // Unlike useTemplate, an empty or missing board id is passed to onCompleted unchanged.
            callbackContext?.onCompleted(boardId)
        } else {
            callbackContext?.onError(rsp.errorCode, rsp.errorDescription)
        }
    }

    // Suspends until the SDK answers a RETRIEVE_LIST request for the current user's
    // workflow_templates property. Each returned id becomes a UserBinder owned by that user id. An
    // error reply resumes the coroutine with a TemplateListException.
    suspend fun retrieveUserTemplates(): List<UserBinder> = suspendCancellableCoroutine { continuation ->
        val userId = MyProfileInteractorImpl.getInstance().currentUser.userId
        val req = JsonRequest("RETRIEVE_LIST").apply {
            requestId = UUID.randomUUID().toString()
            objectId = userId
            addDataItem("property", "workflow_templates")
        }

        Log.d("WorkflowLibraryInteractor", "retrieveUserTemplates, req={}", req)
        binderSdk.sendRequest(req) { rsp, id ->
            if (rsp.codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                userTemplates.clear()
                rsp.datas?.let { data ->
                    val dataList = data.datasWithKey("workflow_templates")
                    for (childObj in dataList) {
                        val tId = childObj.stringValueWithKey("id")
                        // For a duplicate id in one reply, only the first occurrence is kept.
                        if (userTemplates[tId] == null) {
                            userTemplates[tId] = UserBinder(userId, tId)
                        }
                    }
                }
                // The list is a copy, so later clears of the map do not change what the caller
                // received. A reply without data gives an empty list.
                continuation.resume(userTemplates.values.toList())
            } else {
                continuation.resumeWithException(TemplateListException(rsp.errorCode, rsp.errorDescription))
            }
        }
    }

    // Lists the org's templates, owned by the org id. Passing a folder adds parent_folder_board_id
    // to scope the listing. Because the shared org map is cleared on success, a folder listing
    // replaces whatever an earlier org listing stored.
    suspend fun retrieveOrgTemplates(folder: UserBinder? = null): List<UserBinder> = suspendCancellableCoroutine { continuation ->
        val orgId = MyProfileInteractorImpl.getInstance().orgId
        val req = JsonRequest("LIST_WORKFLOW_TEMPLATES").apply {
            requestId = UUID.randomUUID().toString()
            objectId = orgId
            if (folder != null) {
                addDataItem("parent_folder_board_id", folder.binderId)
            }
        }

        Log.d("WorkflowLibraryInteractor", "retrieveOrgTemplates, req={}", req)
        binderSdk.sendRequest(req) { rsp, id ->
            if (rsp.codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                orgTemplates.clear()
                rsp.datas?.let { data ->
                    val dataList = data.datasWithKey("workflow_templates")
                    for (childObj in dataList) {
                        val tId = childObj.stringValueWithKey("id")
                        // For a duplicate id in one reply, only the first occurrence is kept.
                        if (orgTemplates[tId] == null) {
                            orgTemplates[tId] = UserBinder(orgId, tId)
                        }
                    }
                }
                // A snapshot copy is returned, so a later listing that clears the map does not
                // change this list.
                continuation.resume(orgTemplates.values.toList())
            } else {
                continuation.resumeWithException(TemplateListException(rsp.errorCode, rsp.errorDescription))
            }
        }
    }

    override fun retrieveFolderTemplates(
        folder: UserBinder?, callbackContext: Interactor.Callback<List<UserBinder>>?
    ) {
        Log.d("WorkflowLibraryInteractor", "retrieveTemplates: ")
        // Runs only the org listing, scoped to the given folder. The result is not merged with
        // user templates.
        MainScope().launch {
            try {
                val orgTemplates = retrieveOrgTemplates(folder)
                callbackContext?.onCompleted(orgTemplates)
            } catch (e: TemplateListException) {
                // The message is the server's error description and can be null.
                callbackContext?.onError(e.errorCode, e.message)
            }
        }
    }

    /** A template list request the server refused, with its error code and description. */
    private class TemplateListException(val errorCode: Int, message: String?) : Exception(message)
}
