/*
 * Checked-style exception type whose only state is the message handed to Exception.
 */
package cn.lorreza.lightxgbeta.data

class LearningFormat(message: String) : Exception(message)
