/*
 * Checks that data saved through CampusRepository and CampusStorage survives into a second
 * instance, and that the stored rows are encrypted and bound to their table and scope. The first
 * test writes through the application's repository and reads back through a fresh CampusRepository
 * on the same app. The second writes through CampusStorage, inspects campus.db with plain SQLite,
 * and moves a sealed payload to another scope to show it no longer decrypts.
 */
package cn.lorreza.lightxgbeta.school

import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.lorreza.lightxgbeta.TestHost.pump
import cn.lorreza.lightxgbeta.data.CampusRepository
import cn.lorreza.lightxgbeta.data.CampusStorage
import cn.lorreza.lightxgbeta.data.LightXGApplication
import cn.lorreza.lightxgbeta.data.security.SecureStorageException
import cn.lorreza.lightxgbeta.domain.Course
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** What one start saves in campus.db through the Keystore stand-in, the next start reads back. */
@RunWith(AndroidJUnit4::class)
@Config(sdk = [35])
class AppStorageTest {
    private val app = ApplicationProvider.getApplicationContext<LightXGApplication>()
    private val repo = app.repository

    @Test
    fun theNextStartReadsWhatThisStartSaved() {
        pump { repo.loaded }
        // done pumps until the update job completes, so the write has finished before the second
        // repository reads.
        repo.update { it.copy(confirmExitEnabled = false, cityCode = "330106") }.done()
        val course = Course(name = "数据结构", teacher = "王建国", room = "文一楼201", weekday = 1, firstPeriod = 1, lastPeriod = 2)
        repo.editCourses(listOf(course)).done()
        // The next start builds its repository the way LightXGApplication does.
        val next = CampusRepository(app)
        pump { next.loaded }
        // An empty storageError means the new instance loaded without a storage failure.
        assertEquals("", next.storageError)
        // The installation id is kept, not regenerated, across starts.
        assertEquals(repo.preferences.installation, next.preferences.installation)
        assertFalse(next.preferences.confirmExitEnabled)
        assertEquals("330106", next.preferences.cityCode)
        // Courses come back equal field by field, teacher and room included.
        assertEquals(listOf(course), next.courses)
    }

    @Test
    fun rowsAreEncryptedAndOpenOnlyUnderTheirTableAndScope() {
        pump { repo.loaded }
        val storage = CampusStorage(app)
        storage.write("courses", "acct-1", "[\"secret timetable\"]")
        assertEquals("[\"secret timetable\"]", storage.read("courses", "acct-1"))
        // Opens the database file itself, outside CampusStorage, to see the raw payload bytes.
        val db = SQLiteDatabase.openDatabase(File(app.noBackupFilesDir, "campus.db").path, null, SQLiteDatabase.OPEN_READWRITE)
        val sealed = db.rawQuery("SELECT payload FROM courses WHERE scope=?", arrayOf("acct-1")).use { it.moveToFirst(); it.getBlob(0) }
        // ISO_8859_1 maps every byte to exactly one char, so any plaintext run of the word in the
        // blob would show up.
        assertFalse(String(sealed, Charsets.ISO_8859_1).contains("secret"))
        // The same ciphertext moved under another scope fails its authentication.
        db.execSQL("INSERT OR REPLACE INTO courses (scope, payload, updated) VALUES (?, ?, 0)", arrayOf<Any>("acct-2", sealed))
        db.close()
        // Reading under acct-2 must throw RecordUnreadable rather than return the acct-1 text.
        assertThrows(SecureStorageException.RecordUnreadable::class.java) { storage.read("courses", "acct-2") }
        storage.close()
    }
}
