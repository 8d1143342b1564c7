package com.belrazo.binder.model.interactor

import com.belrazo.binder.model.entity.UserBinder

/**
 * Interactor for the workflow templates of the user and of the org.
 */
interface WorkflowLibraryInteractor {

    fun retrieveTemplates(callbackContext: Interactor.Callback<List<UserBinder>>?)

    fun retrieveFolderTemplates(folder: UserBinder?, callbackContext: Interactor.Callback<List<UserBinder>>?)

    /**
     * Creates a workflow from a template.
     */
    fun useTemplate(data: CreateFlowData, callbackContext: Interactor.Callback<String>?)

    fun copyTemplate(srcTemplate: UserBinder, asTemp: Boolean, callbackContext: Interactor.Callback<String>?)
}
