/*
 * Keeps wind inspection plans as JSON files in a wind_plans folder under the app's private files
 * directory and reads them back. save derives the file name from the plan id, so saving the same
 * id again replaces the earlier file. list decodes each .json file, skips files that fail to parse
 * or validate, and returns the rest with the most recently updated first.
 */
package com.jalridor.rcplus2corner.wind

import android.content.Context
import java.io.File

class WindPlanRepository(context: Context) {
    private val directory = File(context.filesDir, "wind_plans").apply { mkdirs() }

    fun save(plan: WindInspectionPlan): File {
        // Characters other than letters, digits, dot, underscore and hyphen become '-', so ids
        // "T1/A" and "T1-A" share one file.
        val safeName = plan.id.replace(Regex("[^A-Za-z0-9._-]"), "-")
        val target = File(directory, "${safeName}.json")
        val temporary = File(directory, "${safeName}.json.tmp")
        // Write to a temporary file first, then move it over the target.
        temporary.writeText(WindPlanJsonCodec.encode(plan), Charsets.UTF_8)
        // When the rename fails, the content is copied over the target and the temporary file is
        // removed.
        if (!temporary.renameTo(target)) {
            temporary.copyTo(target, overwrite = true)
            temporary.delete()
        }
        return target
    }

    /**
     * Leftover ".json.tmp" files have the extension "tmp", so this filter skips them.
     */
    fun list(): List<WindInspectionPlan> =
        directory.listFiles { file -> file.extension.equals("json", true) }
            ?.mapNotNull { runCatching { WindPlanJsonCodec.decode(it.readText(Charsets.UTF_8)) }.getOrNull() }
            ?.sortedByDescending { it.updatedAtEpochMs }
            .orEmpty()
}
