/*
 * Keeps app data as encrypted JSON strings in a SQLite file under the no-backup directory, with
 * one table per kind of data and one row per scope string. Writes encrypt the text with the device
 * cipher and reads decrypt it, and both pass the same "table:scope" bytes, so a row is read back
 * under the table and scope it was written with. Scopes shaped "scope|suffix" form a family that
 * the family-aware deletes and size queries treat as one unit. Every public method is synchronized
 * on the instance, so calls from different threads run one at a time.
 */
package cn.lorreza.lightxgbeta.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import cn.lorreza.lightxgbeta.data.security.DeviceSecureStorage
import cn.lorreza.lightxgbeta.data.security.RecordCipher
import java.io.File

class CampusStorage(context: Context) {
    private val cipher = DeviceSecureStorage.databaseCipher(context)
    private val db = SQLiteDatabase.openOrCreateDatabase(File(context.noBackupFilesDir, "campus.db"), null)
    /**
     * Table names are put straight into SQL text, so each method that takes a table name first
     * requires it to be in this set.
     */
    private val tables = setOf("preferences", "courses", "school_courses", "pending_courses", "electricity", "weather", "chat", "jobs", "grades", "exams", "selected_courses", "attendance", "chaoxing")
    init { db.rawQuery("PRAGMA secure_delete=ON", null).use { it.moveToFirst() }; tables.forEach { db.execSQL("CREATE TABLE IF NOT EXISTS $it (scope TEXT PRIMARY KEY, payload BLOB NOT NULL, updated INTEGER NOT NULL)") } }

    @Synchronized fun read(table: String, scope: String = "global"): String? {
        require(table in tables)
        // Returns null when no row exists for the scope.
        return db.query(table, arrayOf("payload"), "scope=?", arrayOf(scope), null, null, null).use { if (!it.moveToFirst()) null else String(cipher.decrypt(it.getBlob(0), "$table:$scope".toByteArray()), Charsets.UTF_8) }
    }

    @Synchronized fun write(table: String, scope: String = "global", json: String) {
        require(table in tables)
        val payload = cipher.encrypt(json.toByteArray(), "$table:$scope".toByteArray())
        // CONFLICT_REPLACE overwrites any existing row for the scope, and check throws when the
        // insert reports -1.
        check(db.insertWithOnConflict(table, null, ContentValues().apply { put("scope", scope); put("payload", payload); put("updated", System.currentTimeMillis()) }, SQLiteDatabase.CONFLICT_REPLACE) != -1L)
    }

    @Synchronized fun delete(table: String, scope: String = "global") { require(table in tables); db.delete(table, "scope=?", arrayOf(scope)) }
    @Synchronized fun deleteAll(table: String) { require(table in tables); db.delete(table, null, null) }
    /**
     * Compares the first prefix.length characters, so wildcard characters in the prefix match only
     * literally: the prefix "a|" matches "a|x" but not "ab".
     */
    @Synchronized fun deletePrefix(table: String, prefix: String) { require(table in tables); db.delete(table, "substr(scope,1,?)=?", arrayOf(prefix.length.toString(), prefix)) }
    @Synchronized fun payloadBytes(table: String, scope: String = "global", family: Boolean = false): Long {
        require(table in tables)
        val where = if (family) "scope=? OR scope LIKE ?" else "scope=?"
        // The family covers the scope itself plus "scope|…": for "u1" it counts "u1|2" but not
        // "u10".
        val args = if (family) arrayOf(scope, "$scope|%") else arrayOf(scope)
        // COALESCE turns the NULL sum from zero matching rows into 0.
        return db.rawQuery("SELECT COALESCE(SUM(length(payload)), 0) FROM $table WHERE $where", args).use { if (it.moveToFirst()) it.getLong(0) else 0 }
    }
    /**
     * Deletes course, grade, exam, attendance and related families, plus the "course-update-" jobs
     * for the scope, all in one transaction; preferences, electricity, weather, chat and chaoxing
     * rows are left in place.
     */
    @Synchronized fun deleteAccount(scope: String) { db.beginTransaction(); try { listOf("courses", "school_courses", "pending_courses", "grades", "exams", "selected_courses", "attendance").forEach { db.delete(it, "scope=? OR scope LIKE ?", arrayOf(scope, "$scope|%")) }; db.delete("jobs", "scope=? OR scope LIKE ?", arrayOf("course-update-$scope", "course-update-$scope|%")); db.setTransactionSuccessful() } finally { db.endTransaction() } }
    @Synchronized fun close() { db.close() }

    @Synchronized fun deleteFamily(table: String, scope: String) { require(table in tables); db.delete(table, "scope=? OR scope LIKE ?", arrayOf(scope, "$scope|%")) }
    /**
     * Runs deleteFamily inside transaction; the locks are reentrant, so these nested synchronized
     * calls do not deadlock.
     */
    @Synchronized fun deleteCourses(scope: String) = transaction { listOf("courses", "school_courses", "pending_courses").forEach { deleteFamily(it, scope) }; db.delete("jobs", "scope=? OR scope LIKE ?", arrayOf("course-update-$scope", "course-update-$scope|%")) }
    /**
     * Marks the transaction successful only after block returns, so an exception ends it without
     * that mark and the changes roll back.
     */
    @Synchronized fun <T> transaction(block: () -> T): T { db.beginTransaction(); try { return block().also { db.setTransactionSuccessful() } } finally { db.endTransaction() } }
}
