/*
 * Turns text holding DDR tags, written as "${uuid}" or "${uuid|json}", into display text. Each tag
 * is looked up through queryVariable, which asks the binder SDK for a workflow variable, and is
 * then replaced by a formatted value, removed, or marked for display. The getDisplayContent
 * overloads either return a string with curtain markup for unresolved tags or fill a TextView with
 * MXDDRSpan spans over them. The e-sign helpers instead read a page DDR value, reached through the
 * signee that AnnotationDataMgr holds, and pick the outcome from its signStage and isShowDDR
 * state. getDDRKeys is the shared parser, and formatVariableValue with its type-specific helpers
 * is the shared formatter, which blanks protected values.
 */
package com.belrazo.binder.ui.annotation.util

import android.graphics.Color
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.widget.TextView
import com.belrazo.binder.model.SdkFactory
import com.belrazo.binder.model.entity.BinderPage
import com.belrazo.binder.model.entity.BinderPageElement
import com.belrazo.binder.model.entity.BinderSignatureElement
import com.belrazo.binder.model.entity.BinderWorkflow
import com.belrazo.binder.model.entity.PageDDR
import com.belrazo.binder.model.entity.WorkflowStep
import com.belrazo.binder.model.interactor.Variables
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr
import com.belrazo.binder.ui.annotation.pageview.widget.MXDDRSpan
import com.belrazo.isdk.protocol.JsonRequest
import com.belrazo.util.Log
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID

class DDRUtil {
    companion object {

        /**
         * Matches "${", a hyphenated 8-4-4-4-12 hex UUID, an optional "|json" suffix and "}".
         * Group 1 is the bare UUID, but callers use the whole match, so "${<uuid>|json}" yields
         * the key "<uuid>|json".
         */
        private val DDR_PATTERN = Regex("\\$\\{([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})(\\|json)?\\}")

        /**
         * Replace DDR TAG with variable value.
         * @param needConvert If true,replace resolved DDR with variable value.
         */
        @JvmStatic
        fun getDisplayContent(originalContent: String? = null,
                              isClientUser: Boolean = true,
                              step: WorkflowStep? = null,
                              bgColor: Int,
                              textColor: Int,
                              warningTextColor: Int? = Color.RED,
                              needConvert: Boolean = true): String? {
            // Without a step there is no workflow to query, so the text is returned untouched;
            // otherwise a BinderWorkflow is built from the step's objectId and workflowId.
            if (TextUtils.isEmpty(originalContent) || step == null) {
                return originalContent
            }
            return getDisplayContent(originalContent, isClientUser, BinderWorkflow(step.objectId, step.workflowId), step, bgColor, textColor, warningTextColor, needConvert)
        }

        /**
         * Replace DDR TAG with variable value.
         * @param needConvert If true,replace resolved DDR with variable value.
         */
        @JvmStatic
        fun getDisplayContent(originalContent: String? = null,
                              isClientUser: Boolean = true,
                              workflow: BinderWorkflow,
                              step: WorkflowStep? = null,
                              bgColor: Int,
                              textColor: Int,
                              warningTextColor: Int? = Color.RED,
                              needConvert: Boolean = true): String? {
            if (TextUtils.isEmpty(originalContent)) {
                return originalContent
            }
            // Safe to force-unwrap because TextUtils.isEmpty is true for null.
            var content = originalContent!!
            val ddrKeys = getDDRKeys(content)

            if (ddrKeys.isEmpty()) {
                return content
            }
            for (ddrKey in ddrKeys) {
                var newDDRKey = ddrKey
                newDDRKey = newDDRKey.replace("|json", "")
                // The "|json" suffix is stripped only for the query, while the replacement below
                // targets the original tag including the suffix. A tag whose variable cannot be
                // fetched is skipped and stays in the text verbatim.
                val variable = queryVariable(newDDRKey, workflow, step) ?: continue
                // if resolved show value
                if (variable.resolved && (needConvert || variable.is_main_flow_ddr)) {

                    // Substitutes when the variable is resolved and either needConvert is set or
                    // the variable is a main-flow DDR, so a main-flow value is shown even with
                    // needConvert false.
                    val ddrTagName = "\${$ddrKey}"
                    var variableValue = formatVariableValue(variable)
                    // For a step whose baseObjectType is 4, the value is wrapped in curly quotes;
                    // an empty value becomes "“-”" because formatVariableValue has already turned
                    // it into "-".
                    if (step != null && step.baseObjectType == 4) {
                        variableValue = "“$variableValue”"
                    }
                    // String.replace swaps every occurrence, so a tag repeated in the text is
                    // handled in one pass; the later duplicate keys find nothing left to replace.
                    content = content.replace(ddrTagName, variableValue)
                } else { // unresolved show label and warning
                    // For a client user, a single unresolved tag empties the whole result, not
                    // just that tag.
                    if (isClientUser) {
                        return ""
                    } else {
                        val ddrTagName = "\${$ddrKey}"
                        // Builds curtain markup. A deleted source shows "..." with empty
                        // commonText fields; otherwise source name, parent source name and label
                        // are escaped so a "[" or "]" in them cannot close or open markup tags.
                        val ddrTagValue = if (variable.is_source_deleted) "[curtain bgColor=$bgColor textColor=$textColor commonText=  commonText2= ]...[/curtain]" else {
                            ("[curtain bgColor=" + bgColor + " textColor=" + textColor + " commonText= " + escapeBBCode(variable.source_name)
                                    + " commonText2= " + escapeBBCode(variable.parent_source_name) + "]"
                                    + escapeBBCode(variable.label) + "[/curtain]")
                        }

                        content = content.replace(ddrTagName, ddrTagValue)
                    }
                }
            }
            return content
        }

        /**
         * Replace DDR TAG with variable value.
         * @param needConvert If true,replace resolved DDR with variable value.
         */
        @JvmStatic
        fun getDisplayContent(originalContent: String? = null,
                              isClientUser: Boolean = true,
                              workflow: BinderWorkflow,
                              step: WorkflowStep? = null,
                              bgColor: Int,
                              textColor: Int,
                              warningTextColor: Int? = Color.RED,
                              needConvert: Boolean = true,
                              textView: TextView,
                              contentWidth: Int, strokeColor: Int? = null, lineHeight: Float) {

            // Only null is rejected here; an empty string goes on and is returned unchanged by
            // replaceResolvedVariables.
            if (originalContent == null) {
                return
            }

            val resolvedVariables = hashMapOf<String, Variables>()
            // Substitutes the values that can be shown and collects the tags left in place, keyed
            // by their full "${...}" text. A null result stops early and leaves the TextView
            // untouched, but a client user with an unresolved tag gets "" and so an empty text.
            val content = replaceResolvedVariables(originalContent, workflow, step, needConvert, isClientUser, resolvedVariables) ?: return

            val spannableString = SpannableStringBuilder(content)
            for (variable in resolvedVariables.keys) {
                var variables: Variables?
                variables = resolvedVariables[variable]
                if (variables == null) {
                    continue
                }
                var sourceName = ""
                var parentName = ""
                var label = ""
                // A deleted source shows only "..." with empty source and parent names, matching
                // the string overload's curtain markup.
                if (variables.is_source_deleted) {
                    label = "..."
                } else {
                    sourceName = variables.source_name
                    parentName = variables.parent_source_name
                    label = variables.label
                }

                var index = 0
                // Walks every occurrence of the tag and spans each one from start to end, then
                // resumes at end so spans never overlap. For example, two copies of one tag get
                // two separate spans.
                while (index < content.length) {
                    index = content.indexOf(variable, index)
                    if (index >= 0) {
                        val start = index
                        val end = index + variable.length
                        val span = MXDDRSpan(bgColor, textColor, contentWidth, sourceName, parentName, label, strokeColor, lineHeight, textView.context)
                        spannableString.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        index = end
                    } else {
                        break
                    }
                }
            }
            textView.text = spannableString
        }

        @JvmStatic
        fun getDisplayContentMock(originalContent: String? = null,
                                  isClientUser: Boolean = true,
                                  workflow: BinderWorkflow,
                                  step: WorkflowStep? = null,
                                  bgColor: Int,
                                  textColor: Int,
                                  warningTextColor: Int? = Color.RED,
                                  needConvert: Boolean = true,
                                  textView: TextView,
                                  contentWidth: Int, strokeColor: Int? = null, lineHeight: Float, map: HashMap<String, Variables>) {

            if (originalContent == null) {
                return
            }
            // Unlike the overloads above, nothing is queried or replaced: the map supplies the
            // variables, and its keys are matched literally against the unchanged text.
            val spannableString = SpannableString(originalContent)
            for (ddrKey in map.keys) {
                val variables = map[ddrKey]?: continue
                var sourceName = ""
                var parentName = ""
                var label = ""
                if (variables.is_source_deleted) {
                    label = "..."
                } else {
                    sourceName = variables.source_name
                    parentName = variables.parent_source_name
                    label = variables.label
                }

                var index = 0
                while (index < originalContent.length) {
                    index = originalContent.indexOf(ddrKey, index)
                    if (index >= 0) {
                        val start = index
                        val end = index + ddrKey.length
                        val span = MXDDRSpan(bgColor, textColor, contentWidth, sourceName, parentName, label, strokeColor, lineHeight, textView.context)
                        spannableString.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        index = end
                    } else {
                        break
                    }
                }
            }
            textView.text = spannableString
        }

        /**
         * key:The content to display
         * value:list of DDR TAG in the key
         */
        @JvmStatic
        fun getDDRLabelForEsign(id: String,
                                originalLabel: String,
                                elementId: String?,
                                content: String?,
                                draftValue: String?): Map<String, List<Variables>> {
            // Always returns a single-entry map, pairing the text to show with the variables whose
            // tags stay in it. Callers read its one key and value.
            val map = LinkedHashMap<String, List<Variables>>()
            if (id.isEmpty()) {
                map[originalLabel] = mutableListOf()
                return map
            }
            // A null elementId, no signee, or a page without DDRs all end as an empty list, so the
            // lookup below finds nothing and the original label is used.
            val ddrs = elementId?.let {
                getPageDDRs(it) ?: emptyList<PageDDR>()
            } ?: emptyList<PageDDR>()
            val ddr = ddrs.find { it.id == id }
            if (ddr == null) {
                map[originalLabel] = mutableListOf()
                return map

            }
            // Checks run in a fixed order. In sign stage 2 a non-empty draft wins; in stage 3
            // non-empty content wins; only after both is the DDR value parsed.
            if (null != draftValue && draftValue.isNotEmpty() && AnnotationDataMgr.getInstance().signStage == 2) {
                map[draftValue] = mutableListOf<Variables>()
                return map
            }
            var value = ddr.value?: ""
            if (null != content && content.isNotEmpty() && AnnotationDataMgr.getInstance().signStage == 3) {
                map[content] = mutableListOf()
                return map
            }

            if (value.isNotEmpty()) {
                val matches = getDDRKeys(value)
                val workflowStep = AnnotationDataMgr.getInstance().workflowStep
                val resolvedDDRList = mutableListOf<Variables>()
                for (ddrKey in matches) {
                    // This queryVariable overload strips "|json" and uses the step held by
                    // AnnotationDataMgr, returning null when that step is null, which leaves every
                    // tag as it is.
                    val variable = queryVariable(ddrKey, workflowStep)
                    if (variable == null) {
                        continue
                    } else if (!AnnotationDataMgr.getInstance().isShowDDR) {
                        value = value.replace("\${$ddrKey}", "")
                    } else if (AnnotationDataMgr.getInstance().signStage == 3 && variable.resolved) {
                        value = value.replace("\${$ddrKey}",
                                formatVariableValue(variable, true))
                    } else if (AnnotationDataMgr.getInstance().signStage == 2) {
                        if (variable.resolved) {
                            value = value.replace("\${$ddrKey}", formatVariableValue(variable, true))
                        } else {
                            value = value.replace("\${$ddrKey}", "")
                        }
                    } else {
                        resolvedDDRList.add(variable)
                    }
                }
                map[value] = resolvedDDRList
                return map
            } else {
                // An empty DDR value falls back to the original label.
                map[originalLabel] = mutableListOf()
                return map
            }
        }

        @JvmStatic
        fun queryVariable(variableName: String?,step: WorkflowStep?):Variables? {
            // Without a step there is no workflow id, so the lookup returns null.
            if (null != step) {
                val newName = variableName?.replace("|json", "")
                val workflow = BinderWorkflow(step.objectId, step.workflowId)
                return queryVariable(newName, workflow, step)
            }
            return null
        }

        @JvmStatic
        fun queryVariable(variableName: String?, workflow: BinderWorkflow, step: WorkflowStep? = null): Variables? {
            // A missing SDK or an empty name returns null without sending a request.
            val binderSdk = SdkFactory.getBinderSdk()

            if (binderSdk == null || TextUtils.isEmpty(variableName)) {
                return null
            }

            var variable: Variables? = null
            // The request carries a fresh UUID as request id, the workflow's objectId and id, the
            // variable name and, when given, the target step id.
            val request = JsonRequest("QUERY_WORKFLOW_VARIABLE")
            request.requestId = UUID.randomUUID().toString()
            request.objectId = workflow.objectId
            request.itemId = workflow.id
            request.addDataItem("name", variableName)
            if (null != step) {
                request.addDataItem("target_step_id", step.id)
            }
            // The callback assigns variable only on a successful response. The value returned is
            // whatever variable holds once sendRequest returns, so a failed response gives null.
            binderSdk.sendRequest(request) { response, _ ->
                if (response.isRequestSuccess) {
                    val variableJson = response.datas
                    val name = variableJson.stringValueWithKey("name")
                    val label = variableJson.stringValueWithKey("label")
                    val type = variableJson.stringValueWithKey("type")
                    // Missing string fields default to "" except name, label and type, which are
                    // passed on as read.
                    val sourceName = variableJson.stringValueWithKey("source_name")?:""
                    val stringValue = variableJson.stringValueWithKey("string_value")?:""
                    val resolved = variableJson.boolValueWithKey("resolved")
                    val customData = variableJson.stringValueWithKey("custom_data")?:""
                    val referTo = variableJson.stringValueWithKey("refer_to")?:""
                    val isSourceDeleted = variableJson.boolValueWithKey("is_source_deleted")
                    val isMainFlowDDR = variableJson.boolValueWithKey("is_main_flow_ddr")
                    val parentSourceName = variableJson.stringValueWithKey("parent_source_name")?:""

                    variable = Variables(name, label, type, sourceName, stringValue, resolved, customData,
                            referTo, isSourceDeleted, isMainFlowDDR, parentSourceName)
                }
            }

            return variable
        }

        @JvmStatic
        fun decodeBBCode(input: String?): String {
            if (null == input) {
                return ""
            } else {
                // "&amp;" is decoded last, so "&amp;lt;" becomes "&lt;" and not "<". This reverses
                // escapeBBCode.
                return input.replace("&#91;", "[")
                        .replace("&#93;", "]")
                        .replace("&lt;", "<")
                        .replace("&gt;", ">")
                        .replace("&amp;", "&")
            }
        }

        /**
         * Returns keys in order of appearance, duplicates included. For example, "a${X}b${X|json}"
         * gives ["X", "X|json"], where X is a UUID.
         */
        @JvmStatic
        fun getDDRKeys(ddrValue: String): MutableList<String> {
            // strip the "${" and "}" around every matched DDR tag
            return DDR_PATTERN.findAll(ddrValue)
                    .map { it.value.removePrefix("\${").removeSuffix("}") }
                    .toMutableList()
        }

        /**
         * Counts only the text outside DDR tags. For example, "ab${uuid}c" counts as "abc", length
         * 3, which exceeds a maxCount of 2.
         */
        @JvmStatic
        fun isContentExceedsMaxCount(content: String, maxCount: Int): Boolean {
            return DDR_PATTERN.replace(content, "").length > maxCount
        }

        @JvmStatic
        fun getDDRValue(id: String, content: String?, elementId: String?): String {
            // Stored content wins unless it is empty or the literal text "null".
            if (!content.isNullOrEmpty() && content != "null") {
                return content
            }

            // A null elementId, no signee, no page DDRs, or no DDR with this id each give "".
            val ddrs = getPageDDRs(elementId ?: return "") ?: return ""
            val ddr = ddrs.find { it.id == id }
            var value = ddr?.value ?: return ""
            val ddrKeys = DDRUtil.getDDRKeys(value)
            // Every tag is resolved here, so the result holds no matched tags. A value is written
            // only when DDRs are shown and the variable is resolved with a non-empty string_value;
            // all other cases remove the tag.
            for (ddrKey in ddrKeys) {
                var variables: Variables? = queryVariable(ddrKey, AnnotationDataMgr.getInstance().workflowStep)
                if (null == variables) {
                    value = value.replace("\${$ddrKey}", "")
                } else {
                    if (!AnnotationDataMgr.getInstance().isShowDDR) {
                        value = value.replace("\${$ddrKey}", "")
                    } else if (!variables.string_value.isNullOrEmpty() && variables.resolved) {
                        value = value.replace("\${$ddrKey}",
                                formatVariableValue(variables, true))
                    } else {
                        value = value.replace("\${$ddrKey}", "")
                    }
                }
            }
            return value
        }

        @JvmStatic
        fun hasDDRValue(id: String?, element: BinderSignatureElement?): Boolean {
            if (element == null) {
                return false
            }
            if (id != null) {
                // The DDRs are read from a BinderPage built from the element's page id and object
                // id.
                val page = BinderPage().apply {
                    setId(element.pageId)
                    objectId = element.objectId
                }
                val ddrs = page.ddrs
                if (ddrs != null) {
                    return ddrs.firstOrNull { id == it.id } != null
                }
            }
            return false
        }

        /**
         * Same check as the overload above, but the page is found through the signee registered
         * for elementId.
         */
        @JvmStatic
        fun hasDDRValue(id: String?, elementId: String?): Boolean {
            if (elementId == null) {
                return false
            }
            if (id != null) {
                val ddrs = getPageDDRs(elementId)
                return ddrs?.any { id == it.id } ?: false
            }
            return false
        }

        /**
         * Escape bbcode
         */
        private fun escapeBBCode(input: String?): String {
            // "&" is escaped first so the entities made by later steps are not escaped twice. For
            // example, "[a]" becomes "&#91;a&#93;".
            return input?.replace("&", "&amp;")
                    ?.replace("[", "&#91;")
                    ?.replace("]", "&#93;")
                    ?.replace("<", "&lt;")
                    ?.replace(">", "&gt;") ?: ""
        }

        /**
         * isSign keeps an empty value empty; otherwise an empty value becomes "-". A protected
         * variable gives "" in both cases.
         */
        private fun formatVariableValue(variable: Variables, isSign: Boolean = false): String {
            // if the value is protected, we should replace the DDR with nothing
            if (isProtectedVariable(variable)) {
                return ""
            }

            var variableValue: String
            // Types not listed here, including other form types, use the raw string_value.
            when (variable.type) {
                "form.Address.countryCode" -> {
                    variableValue = formatCountryName(variable)
                }
                "form.Date" -> {
                    variableValue = formatDateValue(variable)
                }
                "form.PhoneNumber" -> {
                    variableValue = formatPhoneValue(variable)
                }
                "form.Currency" -> {
                    variableValue = formatCurrencyValue(variable)
                }
                else -> {
                    variableValue = variable.string_value
                }
            }

            // if the value is empty, we should replace with '-'
            if (variableValue.isEmpty() && !isSign) {
                variableValue = "-"
            }

            return variableValue
        }

        /**
         * string_value is expected to be JSON with a millisecond "timestamp". A missing or zero
         * timestamp gives "". Malformed JSON or an invalid pattern falls back to the raw
         * string_value.
         */
        private fun formatDateValue(variable: Variables): String {
            try {
                val customData = variable.custom_data
                if (customData.isNullOrEmpty()) {
                    return variable.string_value
                }
                val valueData = JSONObject(variable.string_value)
                val timestamp = valueData.optLong("timestamp")
                if (timestamp == 0L) {
                    return ""
                }

                val customDataObj = JSONObject(customData)
                var dateFormat = customDataObj.optString("dateFormat")
                // "ll" maps to "MMM dd, yyyy". Any other pattern has "DD" changed to "dd", because
                // SimpleDateFormat reads "D" as day in year. For example, "MM/DD/yyyy" becomes
                // "MM/dd/yyyy".
                if (dateFormat == "ll") {
                    dateFormat = "MMM dd, yyyy"
                } else {
                    dateFormat = dateFormat.replace("DD", "dd")
                }
                // SimpleDateFormat uses the default locale and time zone, so the same timestamp
                // may show as a different day on another device.
                val sdf = SimpleDateFormat(dateFormat)
                val date = Date(timestamp)
                return sdf.format(date)
            } catch (e: Exception) {
                return variable.string_value
            }
        }

        /**
         * Reads "number" and "phoneNumber" from the JSON. A missing or "null" phoneNumber gives
         * "".
         */
        private fun formatPhoneValue(variable: Variables): String{
            try {
                val valueData = JSONObject(variable.string_value)
                val countryCode = valueData.optString("number")
                val phoneNumber = valueData.optString("phoneNumber")
                if (phoneNumber.isNullOrEmpty() || phoneNumber == "null") {
                    return ""
                }

                // Drops the first character of "number" and joins with "# "; for example, "x44"
                // and "123" give "44# 123". An empty "number" makes substring throw, so the catch
                // returns the raw string_value.
                return countryCode.substring(1) + "# " + phoneNumber
            } catch (e: Exception) {
                return variable.string_value
            }
        }

        private fun formatCurrencyValue(variable: Variables): String{
            try {
                val valueData = JSONObject(variable.string_value)
                // optString gives "" when "amount" is absent. Text that is not JSON is returned as
                // stored.
                val amount = valueData.optString("amount")
                return amount
            } catch (e: Exception) {
                return variable.string_value
            }
        }

        private fun formatCountryName(variable: Variables): String {
            val countryCode = variable.string_value
            if (!countryCode.isNullOrEmpty()) {
                // The code is paired with the device's language, so displayCountry names the
                // country in that language; for example, "FR" on an English device gives "France".
                val l = Locale(Locale.getDefault().language, countryCode)
                return l.displayCountry
            } else {
                return ""
            }
        }

        private fun isProtectedVariable(variable: Variables): Boolean {
            try {
                // Only a custom_data JSON object with "isProtected" true counts as protected.
                // Missing or empty data is not protected, and unparsable data is logged and
                // treated as not protected.
                val customData = variable.custom_data ?: return false
                if (customData.isEmpty()) {
                    return false
                }

                val customDataObj = JSONObject(customData)
                val isProtected = customDataObj.optBoolean("isProtected")
                return isProtected
            } catch (e: Exception) {
                e.message?.let { Log.e("DDRUtil", it) }
                return false
            }
        }

        private fun getPageDDRs(elementId: String): List<PageDDR>? {
            // With no signee registered for this element id there is nothing to look up, so null
            // is returned.
            val signee = AnnotationDataMgr.getInstance().getSignee(elementId)?:return null
            // The element is created only to reach its pageId, using the signee's objectId; the
            // page built from that pageId and objectId then supplies the DDR list.
            val element = BinderPageElement().apply {
                setId(elementId)
                objectId = signee.objectId
            }
            val page = BinderPage().apply {
                setId(element.pageId)
                objectId = element.objectId
            }
            return page.ddrs
        }

        /**
         * Shares the substitution rules of the string getDisplayContent, but leaves unresolved
         * tags in the text. It records each of them in resolvedDDRMap under its full "${...}" tag
         * so the caller can span them.
         */
        private fun replaceResolvedVariables(originalContent: String?, workflow: BinderWorkflow?, step: WorkflowStep?,
                                             needConvert: Boolean, isClientUser: Boolean, resolvedDDRMap: HashMap<String, Variables>): String? {
            if (TextUtils.isEmpty(originalContent) || workflow == null) {
                return originalContent
            }
            var content = originalContent!!
            val matches = getDDRKeys(content)
            if (matches.isEmpty()) {
                return content
            }
            for (ddrKey in matches) {
                var key = ddrKey
                key = key.replace("|json", "")
                var variables = queryVariable(key, workflow, step)
                if (variables == null) {
                    continue;
                }
                // if resolved show value
                if (variables.resolved && (needConvert || variables.is_main_flow_ddr)) {

                    val ddrTagName = "\${$ddrKey}"
                    var variableValue = formatVariableValue(variables)
                    if (step != null && step.baseObjectType == 4) {
                        variableValue = "“$variableValue”"
                    }
                    content = content.replace(ddrTagName, variableValue)
                } else { // unresolved show label and warning
                    if (isClientUser) {
                        return ""
                    } else {
                        // Repeated tags overwrite the same map entry, so each tag text appears
                        // once, and the caller spans all its occurrences.
                        resolvedDDRMap["\${$ddrKey}"] = variables;
                    }
                }
            }
            return content;
        }
    }
}
