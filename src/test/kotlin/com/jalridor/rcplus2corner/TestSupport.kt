package com.jalridor.rcplus2corner

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalridor.rcplus2corner.data.CornerPoint
import dji.sdk.keyvalue.key.DJIKeyInfo
import dji.sdk.keyvalue.key.FlightControllerKey
import dji.sdk.keyvalue.key.KeyTools
import dji.sdk.keyvalue.key.RtkMobileStationKey
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.sdk.keyvalue.value.common.LocationCoordinate3D
import dji.sdk.keyvalue.value.rtkmobilestation.RTKLocation
import dji.sdk.keyvalue.value.rtkmobilestation.RTKPositioningSolution
import dji.v5.manager.KeyManager
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.cos
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the condition holds; background work gets up to five seconds. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.nanoTime() + 5_000_000_000L
    while (System.nanoTime() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("condition not reached")
}

/** Every TextView (buttons included) below this view, depth first. */
fun View.texts(): List<TextView> = when (this) {
    is TextView -> listOf(this)
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

fun View.textContaining(part: String): TextView? = texts().firstOrNull { it.text.toString().contains(part) }

fun View.allText(): String = texts().joinToString("\n") { it.text }

/** The view the activity shows now. */
fun Activity.content(): View = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

fun <T> setKey(info: DJIKeyInfo<T>, value: T?, index: ComponentIndexType = ComponentIndexType.LEFT_OR_MAIN) =
    KeyManager.getInstance().setValue(KeyTools.createKey(info, index), value, null)

/**
 * Puts the stand-in aircraft at a position given in metres east and north of 48.0° N, 8.0° E.
 * RTK reports a held FIX with that altitude only when rtkAltitude is given.
 */
fun hover(eastM: Double, northM: Double, altitudeM: Double, rtkAltitude: Double? = null, connected: Boolean = true) {
    setKey(FlightControllerKey.KeyConnection, connected)
    setKey(FlightControllerKey.KeyAircraftLocation3D, LocationCoordinate3D(latAt(northM), lngAt(eastM), altitudeM))
    setKey(FlightControllerKey.KeyGPSSatelliteCount, 24)
    setKey(RtkMobileStationKey.KeyRTKAbsoluteAltitude, rtkAltitude)
    setKey(RtkMobileStationKey.KeyIsRTKConnected, rtkAltitude != null)
    setKey(RtkMobileStationKey.KeyIsRTKWorking, rtkAltitude != null)
    setKey(RtkMobileStationKey.KeyRTKLocation, RTKLocation(if (rtkAltitude != null) RTKPositioningSolution.FIXED_POINT else RTKPositioningSolution.NONE, null))
}

fun latAt(northM: Double) = 48.0 + northM / 111_320.0

fun lngAt(eastM: Double) = 8.0 + eastM / (111_320.0 * cos(Math.toRadians(48.0)))

fun cornerAt(name: String, eastM: Double, northM: Double) =
    CornerPoint(name, latAt(northM), lngAt(eastM), 7.5, rtkStatus = "FIX", horizontalAccuracyM = 0.02, satellites = 20, timestamp = "t")

/** The four corners of a 40 m (east) x 20 m (north) roof. */
fun rectangleCorners(): Map<String, CornerPoint> = listOf(
    cornerAt("A", 0.0, 0.0), cornerAt("B", 40.0, 0.0), cornerAt("C", 40.0, 20.0), cornerAt("D", 0.0, 20.0),
).associateBy { it.corner }

/** A document the stand-in system picker hands out as content://test/<name>. */
fun registerDocument(name: String, bytes: ByteArray): Uri {
    val uri = Uri.parse("content://test/$name")
    shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
    return uri
}

fun zipOf(vararg entries: Pair<String, String>): ByteArray {
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip -> entries.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() } }
    return out.toByteArray()
}
