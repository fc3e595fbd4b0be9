/*
 * Runs the given action against the given session and returns its result.
 */
package cn.lorreza.lightxgbeta.data

internal fun executeResult(action: (SchoolSession) -> Any?, client: SchoolSession): Any? = action(client)
