/*
 * Records whether a provider MMS was read whole or missing parts.
 */
package com.alremex.smsforwarder.sms

/** Whether every part of a provider MMS could be read; PARTIAL keeps what did decode. */
enum class MmsProviderReadState {
  COMPLETE,
  PARTIAL,
}
