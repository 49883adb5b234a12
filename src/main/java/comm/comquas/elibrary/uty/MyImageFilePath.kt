package comm.comquas.elibrary.uty

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

object MyImageFilePath {

    /**
     * A file path for a picked image: a file URI gives its own path, a content URI is copied to a
     * file in the cache folder. An unreadable or missing URI gives "".
     */
    fun getPath(context: Context, uri: Uri?): String {
        // No URI gives "" rather than a path, so callers have to check for an empty result.
        if (uri == null) return ""
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path.toString()

        // Used when the provider reports no display name; the time keeps two such picks from
        // sharing a file.
        var name = "picked_" + System.currentTimeMillis()
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst() && !it.isNull(0)) name = it.getString(0)
        }
        val file = File(context.cacheDir, name)
        // A URI that cannot be opened gives "" and nothing is written to the cache folder.
        val input = context.contentResolver.openInputStream(uri) ?: return ""
        // Copied again on every call; a second pick with the same display name overwrites the
        // earlier copy.
        input.use { stream -> file.outputStream().use { stream.copyTo(it) } }
        return file.absolutePath
    }
}
