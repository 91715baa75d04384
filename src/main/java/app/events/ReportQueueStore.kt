package app.events

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Scope-partitioned report-queue persistence.
 *
 * Queue JSON is written through [AtomicFile]. Storage failures surface to callers.
 */
internal class ReportQueueStore(context: Context, scope: String) {
  /**
   * The scope is validated here, so construction throws before any file is touched.
   */
  private val dir = File(
    context.applicationContext.noBackupFilesDir,
    "dalsano-reporting/${ScopeValidator.validateScope(scope)}",
  )
  /**
   * AtomicFile keeps the previous content readable if a write is interrupted.
   */
  val queueFile = AtomicFile(File(dir, "queue.json"))
  val corruptFile = AtomicFile(File(dir, "queue.corrupt.json"))

  /** Reads the persisted queue file, returning null when no queue data exists. */
  fun readQueue(): String? =
    try {
      queueFile.openRead().bufferedReader(Charsets.UTF_8).use { it.readText() }
    } catch (_: FileNotFoundException) {
      // Only a missing file maps to null. Other IOExceptions reach the caller.
      null
    }

  fun writeFile(file: AtomicFile, json: String) {
    if (!dir.exists() && !dir.mkdirs()) throw IOException("Could not create reporting queue directory")
    val output = file.startWrite()
    try {
      output.write(json.toByteArray(Charsets.UTF_8))
      file.finishWrite(output)
    } catch (throwable: Throwable) {
      // The partial write is discarded and the original error is rethrown.
      file.failWrite(output)
      throw throwable
    }
  }
}
