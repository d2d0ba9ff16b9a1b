package com.peltara.app

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Shows the FAB while scrolling back up or when close to the top of the list.
class FabVisibilityCollector(
    private val prev: Ref.ObjectRef<Pair<Int, Int>>,
    private val fab: MutableState<Boolean>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val p = prev.element
        // True if first drops, or second drops at equal first, e.g. (5,80)→(5,40), or (0,x) with x
        // under 60.
        fab.value =
            value.first < p.first ||
                (value.first == p.first && value.second < p.second) ||
                value.first == 0 && value.second < 60
        prev.element = value
    }
}
