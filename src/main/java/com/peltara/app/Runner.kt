package com.peltara.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs a button's suspend work in the composition's scope: [busy] while it runs, and the failure
 * kept as words for [ErrorText]. Leaving the screen cancels the work.
 */
class Runner(private val scope: CoroutineScope) {
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    fun go(block: suspend () -> Unit) {
        scope.launch {
            busy = true
            error = null
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                error = friendly(e)
            } finally {
                busy = false
            }
        }
    }

    /** The last failure, if any, in the error colour. */
    @Composable
    fun ErrorText() {
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
    }
}

@Composable
fun rememberRunner(): Runner {
    val scope = rememberCoroutineScope()
    return remember(scope) { Runner(scope) }
}

/** A failure as words for the user: the network's failures get one plain sentence. */
fun friendly(t: Throwable): String = when {
    t is IOException -> "No connection. Check the internet and try again."
    t.message.isNullOrBlank() -> "Something went wrong. Try again."
    else -> t.message!!
}
