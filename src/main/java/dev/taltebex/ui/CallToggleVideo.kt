/*
 * Wraps viewModel.toggleVideo, passing the caller's Boolean callback through without invoking it
 * here.
 */
package dev.taltebex.ui

internal class CallToggleVideo(private val viewModel: MainViewModel) : Function1<Function1<Boolean, Unit>, Unit> {
    override operator fun invoke(onResult: Function1<Boolean, Unit>) {
        viewModel.toggleVideo(onResult)
    }
}
