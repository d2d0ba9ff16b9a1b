package com.peltara.app

import kotlinx.coroutines.flow.MutableSharedFlow

/** Short confirmations waiting for Home's reaction layer (ReactionLayerCollector shows each in turn). */
val reactions = MutableSharedFlow<String>(extraBufferCapacity = 16)

/** Shows [text] as a short confirmation on Home. */
fun react(text: String) {
    reactions.tryEmit(text)
}
