// Stand-in for the device's MediaStore Downloads collection (a device service the JVM lacks). It hands each call on to
// Robolectric's FakeMediaProvider, which keeps the rows in SQLite and their files on disk; a delete that matches no row
// answers 0 as MediaStore does (the fake throws), so update/UpdateDownloads and InstalledUpdatePackages run unchanged.
// Registered for the authority "media" before each test's application exists (pom.xml turns the fake's own registration
// off), it takes the application as its context on its first call: the app's flows begin with a query, insert or delete.
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.FakeMediaProvider
import org.robolectric.shadows.ShadowContentResolver

class MediaDownloads : ContentProvider() {
    /** Made on the first call, once the test's application exists; this provider takes its context then too. */
    private val media by lazy {
        val application = RuntimeEnvironment.getApplication()
        val info = ProviderInfo().apply { authority = "media" }
        attachInfo(application, info)
        FakeMediaProvider().apply { attachInfo(application, info) }
    }

    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?) = media.insert(uri, values)
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        media.query(uri, projection, selection, args, sort)
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = media.update(uri, values, selection, args)
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) =
        try { media.delete(uri, selection, args) } catch (e: SecurityException) { 0 }
    override fun getType(uri: Uri) = media.getType(uri)
    override fun openFile(uri: Uri, mode: String) = media.openFile(uri, mode)

    companion object {
        /** Robolectric clears its providers after each test, so this runs before each one (TestHostPlugin). */
        @JvmStatic
        fun register() = ShadowContentResolver.registerProviderInternal("media", MediaDownloads())
    }
}
