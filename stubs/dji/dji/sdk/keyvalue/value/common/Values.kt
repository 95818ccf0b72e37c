// Stand-in for the DJI SDK's common value types.
package dji.sdk.keyvalue.value.common

enum class ComponentIndexType {
    LEFT_OR_MAIN, RIGHT, UP, FPV, PORT_1, PORT_2, PORT_3, INDEX_3, INDEX_6, INDEX_8, INDEX_9,
    INDEX_10, INDEX_11, INDEX_12, UP_TYPE_C, UP_TYPE_C_EXT_ONE, UNKNOWN
}

data class LocationCoordinate3D(val latitude: Double, val longitude: Double, val altitude: Double)
