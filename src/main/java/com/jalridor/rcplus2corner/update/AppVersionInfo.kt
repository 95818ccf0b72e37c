/*
 * Holds the version data read from the remote JSON; a blank download URL or blank notes are stored
 * as null.
 */
package com.jalridor.rcplus2corner.update

data class AppVersionInfo(
	val latestVersionCode: Long,
	val latestVersionName: String,
	val apkUrl: String?,
	val releaseNotes: String?
)
