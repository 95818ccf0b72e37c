package com.jalridor.rcplus2corner

import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

/**
 * Host part for the tests and the start run: a device's SurfaceHolder always hands out a Surface
 * (invalid until the window creates it), Robolectric's hands out null.
 */
@Implements(SurfaceView::class)
class DeviceSurfaceShadow : ShadowSurfaceView() {
    private val holder = object : FakeSurfaceHolder() {
        private val surface = Surface()

        override fun getSurface(): Surface = surface
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = holder
}
