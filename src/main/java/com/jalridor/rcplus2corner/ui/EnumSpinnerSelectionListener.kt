package com.jalridor.rcplus2corner.ui

import android.view.View
import android.widget.AdapterView

/**
 * values holds the choices without the leading placeholder, so spinner position n maps to values[n
 * - 1].
 */
class EnumSpinnerSelectionListener<T : Any> internal constructor(
    private val onSelected: (T?) -> Unit,
    private val values: List<T?>
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        // Position 0 is the "no selection" entry in front of the enum values
        onSelected(if (position == 0) null else values[position - 1])
    }

    /**
     * Losing the selection is reported the same way as picking the placeholder, as null.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
        onSelected(null)
    }
}
