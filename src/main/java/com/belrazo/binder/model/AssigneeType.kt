/*
 * Enumerates the assignee kinds that StepWrapper records for a step.
 */
package com.belrazo.binder.model

enum class AssigneeType {
    NORMAL,
    UPLOADER,
    REVIEWER,
    APPROVAL_REVIEWER,
    DOCUSIGN_COPY
}
