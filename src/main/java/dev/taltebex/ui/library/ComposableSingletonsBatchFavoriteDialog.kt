/*
 * Holds three composable lambdas that each draw one fixed Material3 Text. Two take a RowScope
 * receiver they ignore and show confirm and cancel labels; the third takes no receiver and shows a
 * title string. Each lambda is built once when the object initializes and is then reused wherever
 * it is passed. Every body runs in the same order: record source information, ask the composer
 * whether to run, wrap the Text call in trace events only while tracing is on, or else skip to the
 * end of its group so the earlier output stays. No state is kept between calls.
 */
package dev.taltebex.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object `ComposableSingletons$BatchFavoriteDialogKt` {
  /**
   * Confirm label for a row slot. The text never changes, so the only input that matters is the
   * changed flag handed in by the calling composer.
   */
  internal val `lambda$-673535003`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          -673535003,
          false,
      ) { _: RowScope, composer: Composer, changed: Int ->
        val dirty = changed
        sourceInformation(composer, "C116@5074L10:BatchFavoriteDialog.kt#grtqxg")
        // shouldExecute gets two inputs: whether the masked dirty bits differ from 0x10, and
        // dirty's lowest bit. When it returns false, the Text is not called and the else branch
        // skips the group instead.
        if (composer.shouldExecute(dirty and 0x11 != 0x10, dirty and 1)) {
          // Start and end are each guarded by isTraceInProgress, so no trace section is opened
          // while nothing is recording.
          if (isTraceInProgress()) {
            traceEventStart(
                -673535003,
                dirty,
                -1,
                "dev.taltebex.ui.library.ComposableSingletons\$BatchFavoriteDialogKt.lambda\$-673535003.<anonymous> (BatchFavoriteDialog.kt:116)",
            )
          }
          Text(
              text = "确定",
              null,
              0L,
              null,
              0L,
              null,
              null,
              null,
              0L,
              null,
              null,
              0L,
              0,
              false,
              0,
              0,
              null,
              null,
              composer,
              6,
              0,
              262142,
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
      } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Cancel label with the same shape as the confirm lambda; only the key passed to
   * composableLambdaInstance, the trace name and the text differ.
   */
  internal val `lambda$-335247453`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          -335247453,
          false,
      ) { _: RowScope, composer: Composer, changed: Int ->
        val dirty = changed
        sourceInformation(composer, "C119@5170L10:BatchFavoriteDialog.kt#grtqxg")
        if (composer.shouldExecute(dirty and 0x11 != 0x10, dirty and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                -335247453,
                dirty,
                -1,
                "dev.taltebex.ui.library.ComposableSingletons\$BatchFavoriteDialogKt.lambda\$-335247453.<anonymous> (BatchFavoriteDialog.kt:119)",
            )
          }
          Text(
              text = "取消",
              null,
              0L,
              null,
              0L,
              null,
              null,
              null,
              0L,
              null,
              null,
              0L,
              0,
              false,
              0,
              0,
              null,
              null,
              composer,
              6,
              0,
              262142,
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          composer.skipToGroupEnd()
        }
      } as Function3<RowScope, Composer, Int, Unit>

  /**
   * A Function2 with no receiver, unlike the two row slots, so its dirty test masks with 0x3 and
   * compares against 0x2 instead of 0x11 and 0x10.
   */
  internal val `lambda$-2029571970`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -2029571970,
      false,
  ) { composer: Composer, changed: Int ->
    val dirty = changed
    sourceInformation(composer, "C59@2233L25:BatchFavoriteDialog.kt#grtqxg")
    if (composer.shouldExecute(dirty and 0x3 != 0x2, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
            -2029571970,
            dirty,
            -1,
            "dev.taltebex.ui.library.ComposableSingletons\$BatchFavoriteDialogKt.lambda\$-2029571970.<anonymous> (BatchFavoriteDialog.kt:59)",
        )
      }
      Text(
          "收藏 \$songCount 首到",
          null,
          0L,
          null,
          0L,
          null,
          null,
          null,
          0L,
          null,
          null,
          0L,
          0,
          false,
          0,
          0,
          null,
          null,
          composer,
          6,
          0,
          262142,
      )
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>
}
