/*
 * Resolves Uris to file names and local files. getFileName reads a content Uri's display name from
 * the resolver, or otherwise takes the last segment of the Uri's path. getLocalFile returns file
 * Uris as they are, copies content Uris into a file from AdrUtils named after that display name,
 * and rejects other schemes.
 */
package com.drasanix.unibase

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

class CtxExts {
    companion object {
        /**
         * Any exception inside, such as a missing column or a failed query, becomes null through
         * runCatching. A null cursor also gives null.
         */
        fun getContentFileName(context: Context, uri: Uri): String? = runCatching {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                cursor.moveToFirst()
                val columnIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)
                cursor.getString(columnIndex)
            }
        }.getOrNull()

        fun Context.getFileName(uri: Uri): String? {
            return when (uri.scheme) {
                ContentResolver.SCHEME_CONTENT -> {
                    getContentFileName(this, uri)
                        ?.let { File(it).name }
                        ?.takeIf { it != "." && it != ".." }
                }

                else -> {
                    uri.path?.let { File(it).name }
                }
            }
        }

        fun Context.getLocalFile(fileUri: Uri, overwrite: Boolean): File {
            if (fileUri.scheme == ContentResolver.SCHEME_FILE) {
                // This throws if the Uri has no path.
                return File(fileUri.path!!)
            } else if (fileUri.scheme == ContentResolver.SCHEME_CONTENT) {
                val fileName = getFileName(fileUri)
                // The overwrite flag is passed through as AdrUtils' exclusive argument.
                val localFile = AdrUtils.createOutputFile(this, path = fileName, exclusive = overwrite)
                val ist = contentResolver.openInputStream(fileUri)!!
                AdrUtils.copyToFile(ist, localFile, true)
                return localFile
            } else {
                // Any other scheme, such as http, ends here.
                throw IllegalArgumentException("schema `${fileUri.scheme}` not support")
            }
        }
    }
}
