package cn.lorreza.lightxgbeta.data.security

import java.util.UUID

/**
 * Identifier used to namespace local encrypted records.
 */
data class LocalAccountId(val value: UUID) {
  companion object {
    /**
     * Random UUID, so two calls never share a scope directory in practice.
     */
    fun create(): LocalAccountId = LocalAccountId(UUID.randomUUID())
  }
}
