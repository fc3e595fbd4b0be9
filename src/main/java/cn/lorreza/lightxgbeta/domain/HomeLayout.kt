/*
 * Groups home modules into rows in input order: a wide module takes a row alone and first flushes
 * any waiting narrow one, while narrow modules pair up.
 */
package cn.lorreza.lightxgbeta.domain

// wide 模块独占一行，其余模块两两并排。
fun homeModuleRows(modules: List<HomeModule>): List<List<HomeModule>> {
    val rows = mutableListOf<List<HomeModule>>()
    var pending: HomeModule? = null
    modules.forEach { module ->
        if (module.wide) {
            if (pending != null) {
                rows += listOf(pending!!)
            }
            pending = null
            rows += listOf(module)
        } else if (pending == null) {
            pending = module
        } else {
            rows += listOf(pending!!, module)
            pending = null
        }
    }
    // A trailing unpaired narrow module gets its own row, so [A, wide W, B, C, D] gives [A], [W],
    // [B, C], [D].
    if (pending != null) {
        rows += listOf(pending!!)
    }
    return rows
}
