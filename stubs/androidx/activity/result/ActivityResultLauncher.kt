// Stand-in for androidx.activity.result.ActivityResultLauncher: launch hands the input on.
package androidx.activity.result

class ActivityResultLauncher<I>(private val onLaunch: (I) -> Unit) {
    fun launch(input: I) = onLaunch(input)
}
