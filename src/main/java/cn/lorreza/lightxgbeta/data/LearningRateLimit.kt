/*
 * An exception that carries one Long value, retryAt, for whoever catches it.
 */
package cn.lorreza.lightxgbeta.data

class LearningRateLimit(val retryAt: Long) : Exception()
