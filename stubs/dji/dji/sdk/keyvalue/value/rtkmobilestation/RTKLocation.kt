// Stand-in for the DJI SDK's RTK values.
package dji.sdk.keyvalue.value.rtkmobilestation

import dji.sdk.keyvalue.value.common.LocationCoordinate3D

enum class RTKPositioningSolution { NONE, SINGLE_POINT, FLOAT, FIXED_POINT }

data class RTKLocation(
    val positioningSolution: RTKPositioningSolution?,
    val mobileStationLocation: LocationCoordinate3D?
)
