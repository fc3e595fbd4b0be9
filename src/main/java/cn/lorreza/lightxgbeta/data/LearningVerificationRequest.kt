/*
 * Carries an account, a verification URL, a reason that defaults to login, and diagnostics text.
 */
package cn.lorreza.lightxgbeta.data

data class LearningVerificationRequest(
    val account: String,
    val url: String,
    val reason: String = "login",
    val diagnostics: String = "",
)
