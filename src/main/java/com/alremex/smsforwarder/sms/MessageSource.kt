/*
 * Enumerates four message origins: SMS, MMS, RCS notification and app notification.
 */
package com.alremex.smsforwarder.sms

enum class MessageSource {
  SMS,
  MMS,
  RCS_NOTIFICATION,
  APP_NOTIFICATION,
}
