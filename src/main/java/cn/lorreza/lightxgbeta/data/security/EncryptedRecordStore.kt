/*
 * Keeps each named record as an encrypted file under the root, in one subfolder per scope
 * namespace. Every read and write passes associated data built from the scope and record name, so
 * each envelope is bound to its path. All public methods synchronize on the instance.
 */
package cn.lorreza.lightxgbeta.data.security

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class EncryptedRecordStore(private val root: File, private val cipher: RecordCipher) {
  private companion object {
    private val RECORD_NAME = Regex("[a-z][a-z0-9_-]{0,63}")
  }

  @Synchronized
  fun read(scope: RecordScope, record: String): ByteArray? =
    recordFile(scope, record)
      .takeIf(File::exists)
      ?.readBytes()
      ?.let { cipher.decrypt(it, associatedData(scope, record)) }

  @Synchronized
  fun write(scope: RecordScope, record: String, plaintext: ByteArray) {
    val file = recordFile(scope, record)
    val envelope = cipher.encrypt(plaintext, associatedData(scope, record))
    val parent = file.parentFile!!
    check(parent.isDirectory || parent.mkdirs()) { "Cannot create secure storage." }
    // The envelope goes to a synced temp file in the same folder and then atomically replaces the
    // target, so a crash leaves the old record or the new one; the finally removes a leftover temp
    // file.
    val temporary = Files.createTempFile(parent.toPath(), ".pending-", ".enc")
    try {
      FileOutputStream(temporary.toFile()).use { stream ->
        stream.write(envelope)
        stream.fd.sync()
      }
      Files.move(
        temporary,
        file.toPath(),
        StandardCopyOption.ATOMIC_MOVE,
        StandardCopyOption.REPLACE_EXISTING
      )
    } finally {
      Files.deleteIfExists(temporary)
    }
  }

  @Synchronized
  @Throws(IOException::class)
  fun delete(scope: RecordScope, record: String) {
    Files.deleteIfExists(recordFile(scope, record).toPath())
  }

  private fun recordFile(scope: RecordScope, record: String): File {
    // Names are 1 to 64 characters: a lowercase letter, then lowercase letters, digits,
    // underscores or hyphens, which keeps paths inside the scope folder.
    require(RECORD_NAME.matches(record)) { "Use a fixed application record name." }
    return File(File(root, scope.namespace), "$record.enc")
  }

  private fun associatedData(scope: RecordScope, record: String): ByteArray =
    "LightXG|1|${scope.namespace}|$record".toByteArray(Charsets.UTF_8)
}
