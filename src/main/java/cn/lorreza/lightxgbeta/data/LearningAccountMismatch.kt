/*
 * A bare Exception subclass with no message, cause or extra state.
 */
package cn.lorreza.lightxgbeta.data

class LearningAccountMismatch : Exception()
