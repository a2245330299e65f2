/*
 * Keeps three composable lambdas for a prompt about cancelling a subscription. One is a title with
 * no receiver. The other two are RowScope slots: one labelled unsubscribe and drawn in the theme's
 * error color, and one labelled to think again. Each lambda is created once on object
 * initialization, so the same instance is passed wherever the slot is used. Each call checks with
 * the composer whether to draw, then draws a single Text bracketed by trace events while tracing
 * is on, and otherwise skips its group.
 */
package dev.taltebex.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object `ComposableSingletons$CollectionContentScreenKt` {
  /**
   * Destructive-action label. Its color is read from MaterialTheme's color scheme through the
   * composer on every run, so it tracks the current theme rather than being fixed when the lambda
   * is created.
   */
  internal val `lambda$985267785`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          985_267_785,
          false,
      ) { _: RowScope, composer: Composer, changed: Int ->
        val dirty = changed
        sourceInformation(composer, "C122@5042L11,122@5007L53:CollectionContentScreen.kt#grtqxg")
        if (composer.shouldExecute(dirty and 0x11 != 0x10, dirty and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                985_267_785,
                dirty,
                -1,
                "dev.taltebex.ui.library.ComposableSingletons\$CollectionContentScreenKt.lambda\$985267785.<anonymous> (CollectionContentScreen.kt:122)",
            )
          }
          // Only the color is given explicitly. The other styling arguments are passed as zero or
          // null, as in the sibling lambdas.
          Text(
              text = "取消订阅",
              null,
              color = MaterialTheme.getColorScheme(composer, MaterialTheme.`$stable`).error,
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
              262138,
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          // When shouldExecute returns false, Text is not called again and the composer keeps what
          // this group produced last time.
          composer.skipToGroupEnd()
        }
      } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Back-out label shown beside the unsubscribe action. No color is passed here, so this body
   * makes no theme read.
   */
  internal val `lambda$2078053067`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          2_078_053_067,
          false,
      ) { _: RowScope, composer: Composer, changed: Int ->
        val dirty = changed
        sourceInformation(composer, "C125@5177L11:CollectionContentScreen.kt#grtqxg")
        if (composer.shouldExecute(dirty and 0x11 != 0x10, dirty and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                2_078_053_067,
                dirty,
                -1,
                "dev.taltebex.ui.library.ComposableSingletons\$CollectionContentScreenKt.lambda\$2078053067.<anonymous> (CollectionContentScreen.kt:125)",
            )
          }
          Text(
              text = "再想想",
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
   * Prompt title with no receiver. Its dirty check masks with 0x3 rather than the 0x11 used by the
   * two row slots.
   */
  internal val `lambda$-608005488`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -608005488,
      false,
  ) { composer: Composer, changed: Int ->
    val dirty = changed
    sourceInformation(composer, "C116@4719L15:CollectionContentScreen.kt#grtqxg")
    if (composer.shouldExecute(dirty and 0x3 != 0x2, dirty and 1)) {
      // The start and end guards are checked separately, each reading isTraceInProgress at its own
      // point in the body.
      if (isTraceInProgress()) {
        traceEventStart(
            -608005488,
            dirty,
            -1,
            "dev.taltebex.ui.library.ComposableSingletons\$CollectionContentScreenKt.lambda\$-608005488.<anonymous> (CollectionContentScreen.kt:116)",
        )
      }
      Text(
          "取消订阅合集?",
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
