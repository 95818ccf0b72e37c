// Stand-in for the DJI SDK runtime's loader helper (the real one unpacks the SDK on an RC with an
// aircraft attached). Here the stand-in SDK classes are plain JVM classes, so nothing is loaded.
package com.cySdkyc.clx

import android.app.Application

object Helper {
    @JvmStatic
    fun install(application: Application) = Unit
}
