/*
 * Overwrites the stored official-login owner record; forget calls it.
 */
package cn.lorreza.lightxgbeta.data

suspend fun clearOwner(store: () -> CampusStorage) {
    store().write("chaoxing", "official-login-owner-v2", "")
}
