/*
 * Picks the folder namespace for records: one shared global folder, or one per local account.
 */
package cn.lorreza.lightxgbeta.data.security

sealed interface RecordScope {
  val namespace: String

  data object Global : RecordScope {
    override val namespace: String = "global"
  }

  data class Account(val id: LocalAccountId) : RecordScope {
    override val namespace: String = "account-${id.value}"
  }
}
