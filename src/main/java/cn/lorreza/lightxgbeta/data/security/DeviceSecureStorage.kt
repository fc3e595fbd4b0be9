package cn.lorreza.lightxgbeta.data.security

import android.content.Context
import java.io.File

/**
 * Builder for the device-local encrypted-record backend and database cipher,
 * both keyed through the Android Keystore.
 */
object DeviceSecureStorage {
  fun create(context: Context): EncryptedRecordStore {
    // Must match the directory in databaseCipher, since both check the same tree for existing
    // records; noBackupFilesDir keeps it out of Auto Backup.
    val persistentRoot = File(context.applicationContext.noBackupFilesDir, "secure_records_v1")
    return EncryptedRecordStore(
      root = persistentRoot,
      cipher = AesGcmRecordCipher(
        // Reports whether encrypted records already exist on this device.
        AndroidKeyStoreAccess {
          // Any file ending in .enc counts, including a leftover ".pending-*.enc" from an
          // interrupted write.
          persistentRoot
            .walkTopDown()
            .any { file -> file.isFile && file.extension == "enc" }
        }
      )
    )
  }

  /** Cipher for the local database; the encryption key is prepared eagerly. */
  internal fun databaseCipher(context: Context): RecordCipher {
    val persistentRoot = File(context.applicationContext.noBackupFilesDir, "secure_records_v1")
    // Reports whether encrypted records or the database already exist on this device.
    val keyAccess = AndroidKeyStoreAccess {
      // An existing campus.db also counts as prior data, even with no records present.
      persistentRoot
        .walkTopDown()
        .any { file ->
          file.isFile && file.extension == "enc"
        } ||
        File(
          context.noBackupFilesDir,
          "campus.db"
        ).exists()
    }.also { access -> access.forEncryption() }
    return AesGcmRecordCipher(keyAccess)
  }
}
