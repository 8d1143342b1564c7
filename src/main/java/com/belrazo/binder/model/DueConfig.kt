/*
 * Holds a due date with a timeframe code and orders configs by date, placing any config whose
 * dueDate is -1 after all others.
 */
package com.belrazo.binder.model

data class DueConfig(
    var dueDate: Long = 0,
    var dueInTimeframe: Int = 0
) : Comparable<DueConfig> {

    override fun compareTo(other: DueConfig): Int {
        return when {
            // A dueDate of -1 sorts after every real date: comparing -1 with 500 returns 1, so it
            // goes last.
            this.dueDate == -1L && other.dueDate == -1L -> 0
            this.dueDate == -1L -> 1
            other.dueDate == -1L -> -1
            else -> this.dueDate.compareTo(other.dueDate)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DueConfig) return false

        if (dueDate != other.dueDate) return false
        // Timeframe is compared through the four code flags rather than by its raw value.
        if (isDueInWeeks != other.isDueInWeeks) return false
        if (isDueInDays != other.isDueInDays) return false
        if (isDueInBeforeBoardDue != other.isDueInBeforeBoardDue) return false
        if (isDueInFixed != other.isDueInFixed) return false

        return true
    }

    override fun hashCode(): Int {
        var result = dueDate.hashCode()
        result = 31 * result + dueInTimeframe.hashCode()
        return result
    }

    // helper to evaluate the flags
    val isDueInDays: Boolean
        get() = dueInTimeframe == 0
    /**
     * Timeframe codes are 0 for days, 10 for weeks, 100 for fixed and 200 for before board due;
     * any other value sets no flag.
     */
    val isDueInWeeks: Boolean
        get() = dueInTimeframe == 10
    val isDueInFixed: Boolean
        get() = dueInTimeframe == 100
    val isDueInBeforeBoardDue: Boolean
        get() = dueInTimeframe == 200
}
