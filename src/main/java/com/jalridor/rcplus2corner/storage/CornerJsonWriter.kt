/*
 * Writes a job and its corner points as indented JSON to a corners.json file in a folder named
 * after the job id. The folder sits under the app's external documents directory, or under
 * internal storage when that directory is unavailable. write builds the path and creates the
 * folders. The job-level toJson then maps each corner through the corner-level overload into a
 * JSONArray.
 */
package com.jalridor.rcplus2corner.storage

import android.content.Context
import android.os.Environment
import com.jalridor.rcplus2corner.data.CornerPoint
import com.jalridor.rcplus2corner.data.Job
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class CornerJsonWriter {
    fun write(
        context: Context,
        job: Job
    ): File {
        val jobsDir = File(
            context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: context.filesDir,
            "JalriDor/jobs/${job.jobId}"
        )
        // writeText does not create missing parent folders, so this must run first; a folder that
        // already exists is left as it is.
        jobsDir.mkdirs()

        val jsonFile = File(jobsDir, "corners.json")
        // A second write for the same job id replaces the earlier file; toString(2) indents each
        // level by two spaces.
        jsonFile.writeText(
            toJson(job).toString(2),
            Charsets.UTF_8
        )
        return jsonFile
    }

    private fun toJson(job: Job): JSONObject =
        JSONObject()
            .put("job_id", job.jobId)
            .put("site_name", job.siteName)
            .put("created_at", job.createdAt)
            .put("device", job.device)
            .put("corners", JSONArray(job.corners.map(::toJson)))

    /**
     * JSONObject.put with a null value removes the key, so any null field is left out of the
     * object rather than written as JSON null.
     */
    private fun toJson(cornerPoint: CornerPoint): JSONObject =
        JSONObject()
            .put("corner", cornerPoint.corner)
            .put("lat", cornerPoint.lat)
            .put("lng", cornerPoint.lng)
            .put("altitude_m", cornerPoint.altitudeM)
            .put("relative_altitude_m", cornerPoint.relativeAltitudeM)
            .put("rtk_status", cornerPoint.rtkStatus)
            .put("horizontal_accuracy_m", cornerPoint.horizontalAccuracyM)
            .put("vertical_accuracy_m", cornerPoint.verticalAccuracyM)
            .put("satellites", cornerPoint.satellites)
            .put("timestamp_millis", cornerPoint.timestampMillis)
            .put("timestamp", cornerPoint.timestamp)
}
