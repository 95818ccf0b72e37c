/*
 * Fetches up to 50 project rows from a Supabase REST endpoint, newest first, sending the anon key
 * together with the session's bearer token. Each row's status is resolved from its RC-Plus and
 * general status columns and counted for the log. Only rows whose status is in
 * ProjectStatus.visibleInRcPlus become ProjectAssignment entries. Each field is read through a
 * list of alternative column names and falls back to fixed placeholder text when all of them are
 * blank. Missing configuration returns an empty list, and a non-2xx response throws
 * IllegalStateException.
 */
package com.jalridor.rcplus2corner.backend

import android.util.Log
import com.jalridor.rcplus2corner.auth.AuthSession
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class SupabaseProjectService(
    private val supabaseUrl: String,
    private val anonKey: String
) : ProjectService {
    override fun loadReleasedProjects(session: AuthSession): List<ProjectAssignment> {
        // Blank configuration returns before any network call, and the log records only whether
        // each value is present.
        if (supabaseUrl.isBlank() || anonKey.isBlank()) {
            Log.w(TAG, "RC project load skipped: missing Supabase config url=${supabaseUrl.isNotBlank()} anon=${anonKey.isNotBlank()}")
            return emptyList()
        }
        val url = URL("${supabaseUrl.trimEnd('/')}/rest/v1/projects?select=*&order=created_at.desc&limit=50")
        Log.i(TAG, "RC project load request: host=${url.host}, user=${session.userEmail}")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("apikey", anonKey)
            setRequestProperty("Authorization", "Bearer ${session.accessToken}")
            setRequestProperty("Accept", "application/json")
        }
        // The body is read before the status check so that an error body can feed the exception
        // message.
        val responseText = connection.readResponse()
        if (connection.responseCode !in 200..299) {
            throw IllegalStateException(projectErrorMessage(responseText, connection.responseCode))
        }
        val rows = JSONArray(responseText)
        val out = ArrayList<ProjectAssignment>()
        val statusCounts = LinkedHashMap<String, Int>()
        // Entries that are not JSON objects are skipped and left out of statusCounts, but they
        // still count in rows.length() in the summary log.
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            val status = releasedStatus(row)
            statusCounts[status] = (statusCounts[status] ?: 0) + 1
            if (status !in ProjectStatus.visibleInRcPlus) continue
            out.add(
                ProjectAssignment(
                    row.firstText("id", "project_id"),
                    row.firstText("project_number", "order_code", "mission_code", "id").ifBlank { "DE24-RC" },
                    row.firstText("title", "project_name", "name", "site_name", "location_name", "plant_name").ifBlank { "Unbenanntes Projekt" },
                    row.firstText("location_name", "site_name", "plant_name", "asset_name", "title", "project_name", "name").ifBlank { "PV-Anlage" },
                    row.firstText("customer_name", "organization", "organization_name", "company", "customer_company").ifBlank { session.userEmail },
                    row.locationText(),
                    row.firstText("project_date", "scheduled_at", "requested_at", "created_at").take(10),
                    row.firstText("mission_type").ifBlank { "Solar PV Standard" },
                    status
                )
            )
        }
        Log.i(TAG, "RC project load: rows=${rows.length()}, visible=${out.size}, statuses=$statusCounts")
        return out
    }

    private fun JSONObject.firstText(vararg names: String): String {
        for (name in names) {
            val value = optString(name, "").trim()
            // The first candidate whose trimmed value is non-blank wins; the text "null" is
            // rejected as well, so null columns fall through to the next name.
            if (value.isNotBlank() && value != "null") return value
        }
        return ""
    }

    // Prefers a visible RC-Plus status, then a visible project status, then whatever is set.
    private fun releasedStatus(row: JSONObject): String {
        val rcplusStatus = ProjectStatus.normalized(row.firstText("rcplus_status"))
        val projectStatus = ProjectStatus.normalized(row.firstText("status"))
        // Example: if rcplus_status is not_released and status is not visible but set, the third
        // branch skips not_released and the fourth returns status.
        return when {
            rcplusStatus in ProjectStatus.visibleInRcPlus -> rcplusStatus
            projectStatus in ProjectStatus.visibleInRcPlus -> projectStatus
            rcplusStatus.isNotBlank() && rcplusStatus != "not_released" -> rcplusStatus
            projectStatus.isNotBlank() -> projectStatus
            else -> "not_released"
        }
    }

    private fun JSONObject.locationText(): String {
        // A direct address column wins; otherwise the non-blank parts are joined, so a blank
        // street, zip 12345 and city Berlin give "12345, Berlin".
        val direct = firstText("address", "location", "site_address", "location_name")
        if (direct.isNotBlank()) return direct
        val street = firstText("street")
        val zip = firstText("postal_code", "zip", "zipcode")
        val city = firstText("city", "town")
        return listOf(street, zip, city).filter { it.isNotBlank() }.joinToString(", ").ifBlank { "Standort offen" }
    }

    private fun projectErrorMessage(responseText: String, code: Int): String {
        // Any parse failure, such as a non-JSON or array body, leaves the detail empty, so the
        // message ends with "(code)." instead.
        val detail = runCatching {
            val body = JSONObject(responseText.ifBlank { "{}" })
            body.optString("message").ifBlank { body.optString("hint") }
        }.getOrDefault("")
        return "Auftraege nicht verfuegbar ($code)" + if (detail.isNotBlank()) ": $detail" else "."
    }

    private fun HttpURLConnection.readResponse(): String {
        // Reading responseCode sends the request first; error codes are read from errorStream, and
        // a null stream yields an empty string.
        val stream: InputStream? = if (responseCode in 200..299) inputStream else errorStream
        return stream?.bufferedReader()?.use { it.readText() }.orEmpty()
    }

    private companion object {
        const val TAG = "DE24_PROJECTS"
    }
}
