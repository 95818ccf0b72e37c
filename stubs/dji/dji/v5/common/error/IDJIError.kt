// Stand-in for the DJI SDK's error type.
package dji.v5.common.error

interface IDJIError {
    fun description(): String?
    fun hint(): String?
    fun errorCode(): String?
    fun innerCode(): String?
}
