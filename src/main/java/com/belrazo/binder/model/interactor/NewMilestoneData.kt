package com.belrazo.binder.model.interactor

/**
 * Input of BinderWorkflowInteractor.createMilestone: the milestone's title, its optional
 * description, and its position among the milestones.
 */
data class NewMilestoneData(
    val title: String,
    val description: String? = null,
    val orderNum: Float,
)
