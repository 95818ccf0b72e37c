/*
 * Three outcomes of an update check: both success cases carry the installed version code and the
 * fetched info, while failure carries only a message.
 */
package com.jalridor.rcplus2corner.update

sealed class UpdateCheckResult {
	data class UpdateAvailable(
		val currentVersionCode: Long,
		val remoteInfo: AppVersionInfo
	) : UpdateCheckResult()

	data class UpToDate(
		val currentVersionCode: Long,
		val remoteInfo: AppVersionInfo
	) : UpdateCheckResult()

	data class Failed(val message: String) : UpdateCheckResult()
}
