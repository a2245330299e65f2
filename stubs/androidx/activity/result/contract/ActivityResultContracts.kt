/*
 * Stand-in for androidx.activity's result contracts. With no system dialog here, a contract
 * answers in process: RequestPermission reports whether the permission is granted.
 */
package androidx.activity.result.contract

import android.content.Context
import android.content.pm.PackageManager

abstract class ActivityResultContract<I, O> {
    abstract fun result(context: Context, input: I): O
}

object ActivityResultContracts {
    class RequestPermission : ActivityResultContract<String, Boolean>() {
        override fun result(context: Context, input: String) =
            context.checkSelfPermission(input) == PackageManager.PERMISSION_GRANTED
    }
}
