/*
 * Reads the owner record that clearOwner overwrites and forget compares.
 */
package cn.lorreza.lightxgbeta.data

suspend fun readOwner(store: () -> CampusStorage): String? {
    return store().read("chaoxing", "official-login-owner-v2")
}
