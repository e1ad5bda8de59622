/*
 * Checks that ImageStaging turns an image URI or file into a Graph API POST to
 * me/staging_resources carrying a PNG "file" parameter. stagedImage asserts the path, method and
 * mime type and returns that parameter's resource, so each test only checks what the resource is.
 * For a file URI it is a ParcelFileDescriptor and for a content URI it is the URI itself. Other
 * schemes and missing files are expected to throw.
 */
package app.image

import android.net.Uri
import android.os.ParcelFileDescriptor
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageStagingTest {
    @get:Rule
    val folder = TemporaryFolder()

    /** The staged image of [request], checked to be a POST to me/staging_resources. */
    private fun stagedImage(request: GraphRequest): Any? {
        assertEquals("me/staging_resources", request.graphPath)
        assertEquals(HttpMethod.POST, request.httpMethod)
        val file = request.parameters.getParcelable<GraphRequest.ParcelableResourceWithMimeType<*>>("file")!!
        assertEquals("image/png", file.mimeType)
        return file.resource
    }

    @Test
    fun stagesFileAndContentUris() {
        val image = folder.newFile("photo.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val descriptor = stagedImage(ImageStaging.stageFromUri(null, Uri.fromFile(image), null))
        // A statSize of 3 matches the three bytes written above, so the descriptor is open on the
        // staged file itself.
        assertEquals(3L, (descriptor as ParcelFileDescriptor).statSize)
        val content = Uri.parse("content://media/external/images/media/7")
        // A content URI is passed through as the resource without being opened, so it need not
        // exist.
        assertEquals(content, stagedImage(ImageStaging.stageFromUri(null, content, null)))
    }

    @Test(expected = FacebookException::class)
    fun refusesOtherSchemes() {
        ImageStaging.stageFromUri(null, Uri.parse("http://example.com/photo.png"), null)
    }

    @Test(expected = FileNotFoundException::class)
    fun missingFile() {
        ImageStaging.stageFromFile(null, File(folder.root, "missing.png"), null)
    }
}
