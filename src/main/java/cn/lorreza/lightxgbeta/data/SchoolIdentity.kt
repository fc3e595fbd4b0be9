/*
 * Hashes the local id followed by the server id with SHA-256 over UTF-8 bytes.
 */
package cn.lorreza.lightxgbeta.data

import java.security.MessageDigest

object SchoolIdentity {
    fun digest(localId: String, serverId: String): String = MessageDigest.getInstance("SHA-256")
        .digest((localId + "" + serverId).toByteArray(Charsets.UTF_8))
        .joinToString("") { "".format(it) }
}
