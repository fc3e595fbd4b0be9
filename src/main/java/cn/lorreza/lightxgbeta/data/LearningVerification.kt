package cn.lorreza.lightxgbeta.data

/** Thrown when a learning platform requires verification. */
class LearningVerification(
    val destination: String = LearningApi.LOGIN,
    val interactive: Boolean = false,
    val partial: LearningResult? = null,
    val reason: String = "login",
) : Exception()
