/*
 * Enumerates three message types: SMS, MMS and RCS.
 */
package com.alremex.smsforwarder.sms

enum class MessageType {
  SMS,
  MMS,
  RCS,
}
