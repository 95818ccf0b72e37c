// Stand-in for the DJI SDK's keys: a key is its name plus a component index, so the stand-in
// KeyManager can hold one value per key and index. Only the keys the app reads or writes.
package dji.sdk.keyvalue.key

import dji.sdk.keyvalue.value.camera.CameraVideoStreamSourceType
import dji.sdk.keyvalue.value.common.ComponentIndexType
import dji.sdk.keyvalue.value.common.LocationCoordinate3D
import dji.sdk.keyvalue.value.rtkmobilestation.RTKLocation

/**
 * Here a key info carries only its name, unlike the SDK's DJIKeyInfo, which also carries the
 * component and sub-component type it belongs to and whether the key can be read, set or listened
 * to.
 */
class DJIKeyInfo<T>(val name: String)

data class DJIKey<T>(val name: String, val componentIndex: ComponentIndexType)

object KeyTools {
    @JvmStatic
    fun <T> createKey(info: DJIKeyInfo<T>): DJIKey<T> = createKey(info, ComponentIndexType.LEFT_OR_MAIN)

    @JvmStatic
    fun <T> createKey(info: DJIKeyInfo<T>, componentIndex: ComponentIndexType): DJIKey<T> = DJIKey(info.name, componentIndex)
}

object FlightControllerKey {
    @JvmField val KeyConnection = DJIKeyInfo<Boolean>("FlightController.Connection")
    @JvmField val KeyAircraftLocation3D = DJIKeyInfo<LocationCoordinate3D>("FlightController.AircraftLocation3D")
    @JvmField val KeyGPSSatelliteCount = DJIKeyInfo<Int>("FlightController.GPSSatelliteCount")
    @JvmField val KeyCompassHeading = DJIKeyInfo<Double>("FlightController.CompassHeading")
}

object CameraKey {
    @JvmField val KeyCameraVideoStreamSource = DJIKeyInfo<CameraVideoStreamSourceType>("Camera.VideoStreamSource")
    @JvmField val KeyCameraVideoStreamSourceRange = DJIKeyInfo<List<CameraVideoStreamSourceType>>("Camera.VideoStreamSourceRange")
}

object RtkMobileStationKey {
    @JvmField val KeyRTKLocation = DJIKeyInfo<RTKLocation>("RtkMobileStation.RTKLocation")
    @JvmField val KeyRTKAbsoluteAltitude = DJIKeyInfo<Double>("RtkMobileStation.RTKAbsoluteAltitude")
    @JvmField val KeyIsRTKConnected = DJIKeyInfo<Boolean>("RtkMobileStation.IsRTKConnected")
    @JvmField val KeyIsRTKWorking = DJIKeyInfo<Boolean>("RtkMobileStation.IsRTKWorking")
    @JvmField val KeyHeightStandardDeviation = DJIKeyInfo<Double>("RtkMobileStation.HeightStandardDeviation")
}

object RemoteControllerKey {
    @JvmField val KeyCustomButton2Down = DJIKeyInfo<Boolean>("RemoteController.CustomButton2Down")
}
