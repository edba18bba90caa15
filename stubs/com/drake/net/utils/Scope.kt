// Stand-in for Net's scope: runs on the main thread, logs what it throws.
package com.drake.net.utils

import kotlinx.coroutines.*

fun scope(block: suspend CoroutineScope.() -> Unit) =
    CoroutineScope(Dispatchers.Main).launch(CoroutineExceptionHandler { _, e -> e.printStackTrace() }, block = block)
