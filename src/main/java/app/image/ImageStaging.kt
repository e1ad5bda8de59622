/*
 * Builds Graph API POST requests to me/staging_resources that upload an image as the "file"
 * parameter, always labelled image/png. stageFromUri picks the path by Uri scheme: file Uris with
 * a path go to stageFromFile, which opens the file read-only as a ParcelFileDescriptor, while
 * content Uris are attached as they are. Any other Uri throws. Neither method sends the request;
 * the caller runs it, and the response arrives through the callback.
 */
package app.image

import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import com.facebook.internal.Utility
import com.facebook.AccessToken
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.HttpMethod

object ImageStaging {
    @Throws(FileNotFoundException::class)
    @JvmStatic
    fun stageFromUri(
        session: AccessToken?,
        imageUri: Uri,
        callback: GraphRequest.Callback?
    ): GraphRequest {
        // A file Uri whose path is null fails the first branch and also fails the content check,
        // so it ends in the exception.
        val path = imageUri.path
        return if (Utility.isFileUri(imageUri) && path != null) {
            stageFromFile(session, File(path), callback)
        } else if (Utility.isContentUri(imageUri)) {
            val attachment = GraphRequest.ParcelableResourceWithMimeType(imageUri, "image/png")
            val params = Bundle(1)
            params.putParcelable("file", attachment)
            GraphRequest(session, "me/staging_resources", params, HttpMethod.POST, callback)
        } else {
            throw FacebookException("The image Uri must be either a file:// or content:// Uri")
        }
    }

    @Throws(FileNotFoundException::class)
    @JvmStatic
    fun stageFromFile(
        session: AccessToken?,
        file: File?,
        callback: GraphRequest.Callback?
    ): GraphRequest {
        // Opening a missing or unreadable file throws FileNotFoundException, which is why both
        // methods declare it; the descriptor is handed to the request and not closed here.
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val attachment = GraphRequest.ParcelableResourceWithMimeType(descriptor, "image/png")
        val params = Bundle(1)
        params.putParcelable("file", attachment)
        return GraphRequest(session, "me/staging_resources", params, HttpMethod.POST, callback)
    }
}
