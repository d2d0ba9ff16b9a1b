/*
 * A no-argument click handler that calls onView with its bound row.
 */
package com.peltara.app

class MomentRowClick(
    private val onView: (Moment) -> Unit,
    private val row: Moment,
) : () -> Unit {
    override fun invoke() {
        onView(row)
    }
}
