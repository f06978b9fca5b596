/*
 * Builds a content URI for a path through the FileProvider whose authority is the package name
 * plus ".fileprovider", and sends it through an ACTION_SEND chooser. getFileUri can also be called
 * from Java on its own. The file must sit under a path that the provider's configuration exposes,
 * or FileProvider throws IllegalArgumentException.
 */
package app.uniutil

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * Shares a local file with other apps through the app's FileProvider.
 */
class FileUriUtils(private val context: Context, private val path: String, private val title: String = "发送到") {

    /** Opens the system chooser to send the file, with read access granted to the receiver. */
    fun share() {
        val uri = getFileUri(context, path)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = UniUtils.getMimeType(path)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val chooser = Intent.createChooser(intent, title)
        // Starting an activity from a context that is not an Activity needs NEW_TASK.
        if (context !is Activity) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
    }

    companion object {
        @JvmStatic
        fun getAuthority(context: Context) = context.packageName + ".fileprovider"

        /** A content URI for the file, from the FileProvider that the manifest declares. */
        @JvmStatic
        fun getFileUri(context: Context, path: String): Uri {
            return FileProvider.getUriForFile(context, getAuthority(context), File(path.removePrefix("file://")))
        }
    }
}
