/*
 * Provides a manually driven LifecycleOwner for camera use. Callers push states through setState
 * or the doOn helpers, and the registry passes each change to its observers. The owner starts in
 * CREATED, and isOpened reports whether it has reached RESUMED.
 */
package com.drasanix.ucamera

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import timber.log.Timber

class CameraLifecycle(private val logging: Boolean = false) : LifecycleOwner {
    private val registry: LifecycleRegistry = LifecycleRegistry(this)

    init {
        // This is set in init so that the registry has left INITIALIZED before any observer is
        // added.
        setState(Lifecycle.State.CREATED)
    }

    fun setState(state: Lifecycle.State) {
        registry.currentState = state
        if (logging) {
            Timber.i(state.name)
        }
    }

    fun doOnDestroy() {
        setState(Lifecycle.State.DESTROYED)
    }

    fun doOnResume() {
        setState(Lifecycle.State.RESUMED)
    }

    fun doOnStop() {
        // Stopping returns to CREATED rather than STARTED, so isOpened becomes false and a later
        // doOnResume can reopen.
        setState(Lifecycle.State.CREATED)
    }

    override fun getLifecycle(): Lifecycle = registry

    fun isOpened(): Boolean {
        return registry.currentState.isAtLeast(Lifecycle.State.RESUMED)
    }

    companion object {
        const val lifecycleTag: String = "cameraLifecycle"
    }

}
