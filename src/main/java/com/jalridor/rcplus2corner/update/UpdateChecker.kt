/*
 * Compares the installed app's version code with one read from a remote JSON document and reports
 * the result as an UpdateCheckResult. The check reads the local code first, then fetches over
 * HTTP, and turns any exception from either step into Failed. The call blocks for the duration of
 * the network I/O.
 */
package com.jalridor.rcplus2corner.update

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class UpdateChecker(
	private val context: Context,
	private val versionJsonUrl: String
) {
	fun check(): UpdateCheckResult {
		return try {
			val currentVersionCode = currentVersionCode()
			val remote = fetchVersionInfo()
			// The comparison is strictly greater, so an equal remote code (42 vs 42) or a lower
			// one counts as UpToDate.
			if (remote.latestVersionCode > currentVersionCode) {
				UpdateCheckResult.UpdateAvailable(currentVersionCode, remote)
			} else {
				UpdateCheckResult.UpToDate(currentVersionCode, remote)
			}
		} catch (e: Exception) {
			// Exceptions that have no message fall back to this fixed German text.
			UpdateCheckResult.Failed(e.message ?: "Update-Pruefung fehlgeschlagen.")
		}
	}

	private fun fetchVersionInfo(): AppVersionInfo {
		val connection = (URL(versionJsonUrl).openConnection() as HttpURLConnection).apply {
			requestMethod = "GET"
			connectTimeout = 5_000
			readTimeout = 5_000
			setRequestProperty("Accept", "application/json")
		}

		try {
			val status = connection.responseCode
			// Any status outside 2xx, such as 304 or 404, is thrown and ends up as Failed.
			if (status !in 200..299) {
				throw IllegalStateException("Serverantwort fuer version.json: HTTP $status")
			}

			val raw = connection.inputStream.bufferedReader().use { it.readText() }
			val json = JSONObject(raw)

			// getLong throws if latest_version_code is missing, while the optional fields default
			// to empty strings.
			return AppVersionInfo(
				latestVersionCode = json.getLong("latest_version_code"),
				latestVersionName = json.optString("latest_version_name", ""),
				apkUrl = json.optString("apk_url").takeIf { it.isNotBlank() },
				releaseNotes = json.optString("release_notes").takeIf { it.isNotBlank() }
			)
		} finally {
			// Runs on both the success path and the throwing paths.
			connection.disconnect()
		}
	}

	private fun currentVersionCode(): Long {
		val info = context.packageManager.getPackageInfo(context.packageName, 0)
		// longVersionCode exists only from API 28 (P); older devices expose only the int
		// versionCode.
		return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			info.longVersionCode
		} else {
			@Suppress("DEPRECATION")
			info.versionCode.toLong()
		}
	}
}
