/*
 * Supplies seven composable lambdas for a picker that adds items to a favorites folder or a local
 * playlist. They cover a title and two input labels with no receiver, RowScope button labels for
 * done and create, and a LazyItemScope section header. Each lambda is built once, when the object
 * is first accessed, and then reused, so its key and body stay fixed for the life of the process.
 * Every body runs the same sequence: record source information, let the composer decide from dirty
 * whether to draw, then emit one Text wrapped in optional trace events, or skip the group and keep
 * the earlier output.
 */
package dev.taltebex.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$FavoritePickerDialogKt` {
  /**
   * Done label for a row slot; the RowScope receiver is ignored.
   */
  internal val `lambda$46454533`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          46_454_533,
          false,
      ) { _: RowScope, composer: Composer, changed: Int ->
        val dirty = changed
        sourceInformation(composer, "C293@14956L10:FavoritePickerDialog.kt#grtqxg")
        // Worked values: dirty 0x10 masks to 0x10 and gives false, while dirty 0x00 or 0x11 gives
        // true. Dirty's lowest bit is passed alongside as the second argument.
        if (composer.shouldExecute(dirty and 0x11 != 0x10, dirty and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                46_454_533,
                dirty,
                -1,
                "dev.taltebex.ui.library.ComposableSingletons\$FavoritePickerDialogKt.lambda\$46454533.<anonymous> (FavoritePickerDialog.kt:293)",
            )
          }
          Text(
              text = "完成",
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
   * Title with no receiver, so the mask is 0x3. Dirty 0x2 gives false, dirty 0x0 or 0x3 gives
   * true, and the lowest bit still goes to shouldExecute.
   */
  internal val `lambda$-1210642786`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -1_210_642_786,
      false,
  ) { composer: Composer, changed: Int ->
    val dirty = changed
    sourceInformation(composer, "C94@3901L11:FavoritePickerDialog.kt#grtqxg")
    if (composer.shouldExecute(dirty and 0x3 != 0x2, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
            -1_210_642_786,
            dirty,
            -1,
            "dev.taltebex.ui.library.ComposableSingletons\$FavoritePickerDialogKt.lambda\$-1210642786.<anonymous> (FavoritePickerDialog.kt:94)",
        )
      }
      Text(
          "收藏到",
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

  /**
   * Fixed text naming the new favorites folder name. Like the title, it is a plain Function2 with
   * its own key.
   */
  internal val `lambda$1260763215`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      1_260_763_215,
      false,
  ) { composer: Composer, changed: Int ->
    val dirty = changed
    sourceInformation(composer, "C102@4283L14:FavoritePickerDialog.kt#grtqxg")
    if (composer.shouldExecute(dirty and 0x3 != 0x2, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
            1_260_763_215,
            dirty,
            -1,
            "dev.taltebex.ui.library.ComposableSingletons\$FavoritePickerDialogKt.lambda\$1260763215.<anonymous> (FavoritePickerDialog.kt:102)",
        )
      }
      Text(
          "新收藏夹名称",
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

  /**
   * Create label. The same single character appears in a later lambda that has a different key,
   * and the two are separate instances.
   */
  internal val `lambda$-177988533`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          -177_988_533,
          false,
      ) { _: RowScope, composer: Composer, changed: Int ->
        val dirty = changed
        sourceInformation(composer, "C116@5017L9:FavoritePickerDialog.kt#grtqxg")
        if (composer.shouldExecute(dirty and 0x11 != 0x10, dirty and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                -177_988_533,
                dirty,
                -1,
                "dev.taltebex.ui.library.ComposableSingletons\$FavoritePickerDialogKt.lambda\$-177988533.<anonymous> (FavoritePickerDialog.kt:116)",
            )
          }
          Text(
              text = "建",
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
   * Section header for a lazy list item. It is the only lambda here with a LazyItemScope receiver
   * and the only one passing a modifier, color, weight and style.
   */
  internal val `lambda$-371229130`: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(
          -371_229_130,
          false,
      ) { _: LazyItemScope, composer: Composer, changed: Int ->
        val dirty = changed
        sourceInformation(composer, "C205@9943L10,207@10094L11,203@9835L420:FavoritePickerDialog.kt#grtqxg")
        // Same 0x11 test as the RowScope lambdas, since this lambda also takes a receiver ahead of
        // the composer.
        if (composer.shouldExecute(dirty and 0x11 != 0x10, dirty and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                -371_229_130,
                dirty,
                -1,
                "dev.taltebex.ui.library.ComposableSingletons\$FavoritePickerDialogKt.lambda\$-371229130.<anonymous> (FavoritePickerDialog.kt:203)",
            )
          }
          // Padding is 2 dp at the start, 12 dp on top and 2 dp below, so there is six times more
          // space above the header than under it. The primary color and the titleSmall typography
          // are both read from MaterialTheme through the composer on each run, with SemiBold
          // weight applied alongside that style.
          Text(
              text = "本地歌单",
              modifier = Modifier.padding(start = 2.dp, top = 12.dp, bottom = 2.dp),
              color = MaterialTheme.getColorScheme(composer, MaterialTheme.`$stable`).primary,
              null,
              0L,
              null,
              FontWeight.SemiBold,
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
              MaterialTheme.getTypography(composer, MaterialTheme.`$stable`).titleSmall,
              composer,
              1572918,
              0,
              131000,
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          // Skipping keeps the header's earlier layout, so theme reads are not repeated when
          // nothing has changed.
          composer.skipToGroupEnd()
        }
      } as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * Fixed text naming the new local playlist name, a Function2 with its own key, separate from the
   * folder-name text.
   */
  internal val `lambda$-1851406617`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -1_851_406_617,
      false,
  ) { composer: Composer, changed: Int ->
    val dirty = changed
    sourceInformation(composer, "C250@12749L13:FavoritePickerDialog.kt#grtqxg")
    if (composer.shouldExecute(dirty and 0x3 != 0x2, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
            -1_851_406_617,
            dirty,
            -1,
            "dev.taltebex.ui.library.ComposableSingletons\$FavoritePickerDialogKt.lambda\$-1851406617.<anonymous> (FavoritePickerDialog.kt:250)",
        )
      }
      Text(
          "新歌单名称",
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

  /**
   * Second RowScope create label. It has the same text as the earlier one but its own key and
   * instance, so editing one does not change the other.
   */
  internal val `lambda$410914019`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          410_914_019,
          false,
      ) { _: RowScope, composer: Composer, changed: Int ->
        val dirty = changed
        sourceInformation(composer, "C260@13410L9:FavoritePickerDialog.kt#grtqxg")
        if (composer.shouldExecute(dirty and 0x11 != 0x10, dirty and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                410_914_019,
                dirty,
                -1,
                "dev.taltebex.ui.library.ComposableSingletons\$FavoritePickerDialogKt.lambda\$410914019.<anonymous> (FavoritePickerDialog.kt:260)",
            )
          }
          Text(
              text = "建",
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
}
