/*
 * Prints jobs on the built-in printer one at a time. All instances share one single-thread
 * executor and one registered printer, both held in the companion. So jobs run in the order
 * enqueued, whichever instance enqueued them. A job runs against the printer registered when it
 * starts, not when it was queued.
 */
package cn.pelvidor.lib.common.devices.printer

import cn.pelvidor.lib.base.log.logD
import cn.pelvidor.lib.base.log.logW
import java.util.concurrent.Executors

/** The N8's built-in printer as the app drives it: it prints a ticket's ESC/POS bytes. */
interface BuiltInPrinter {
    fun print(data: ByteArray)
}

/** A job for the built-in printer. */
abstract class PrintTask {
    abstract fun run(printer: BuiltInPrinter)
}

/**
 * 内置打印机的任务队列：任务按入队顺序在一个后台线程上逐个打印。
 * The printer is registered by the app's start; until then tasks are dropped with a log line.
 */
class PrintTaskManager {

    fun enqueueTask(task: PrintTask) {
        queue.execute {
            // Checked on the queue thread when the job runs, so a printer registered after
            // enqueueing still gets the job.
            val current = printer ?: return@execute logD("内置打印机未注册，丢弃打印任务")
            // The failure is logged and swallowed, so the queue thread lives on for the next task.
            runCatching { task.run(current) }.onFailure { logW(TAG, "内置打印机打印失败", it) }
        }
    }

    companion object {
        private const val TAG = "PrintTaskManager"
        private val queue = Executors.newSingleThreadExecutor()

        /**
         * Volatile, so a registration made on another thread is seen by the queue thread. A later
         * register replaces the earlier printer.
         */
        @Volatile
        private var printer: BuiltInPrinter? = null

        fun register(builtInPrinter: BuiltInPrinter) {
            printer = builtInPrinter
        }
    }
}
