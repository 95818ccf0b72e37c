/*
 * Application subclass that calls Helper.install with itself as soon as the base context is
 * attached, before onCreate runs.
 */
package com.jalridor.rcplus2corner

import android.app.Application
import android.content.Context
import com.cySdkyc.clx.Helper

class RcPlusApplication : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        Helper.install(this)
    }
}
