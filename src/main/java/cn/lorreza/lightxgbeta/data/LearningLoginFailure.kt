/*
 * Exception type carrying just a message string, with no extra fields or cause.
 */
package cn.lorreza.lightxgbeta.data

class LearningLoginFailure(message: String) : Exception(message)
