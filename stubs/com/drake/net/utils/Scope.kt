// Stand-in for com.drake:net (served by no reachable registry): scope { } launches the block on
// the main thread's coroutine scope.
package com.drake.net.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Errors escape here; drake's scope catches them.
 */
fun scope(block: suspend CoroutineScope.() -> Unit): Job = MainScope().launch(Dispatchers.Main, block = block)
