package com.alremex.smsforwarder.backup

import com.alremex.smsforwarder.sms.MessageSource
import com.alremex.smsforwarder.sms.MessageType
import org.json.JSONObject

/**
 * Absent and JSON null both give null, so callers can tell a missing flag from false.
 */
private fun JSONObject.optNullableBoolean(name: String): Boolean? {
    return if (has(name) && !isNull(name)) optBoolean(name) else null
}

private fun MessageType.toSource(): MessageSource = when (this) {
    MessageType.SMS -> MessageSource.SMS
    MessageType.MMS -> MessageSource.MMS
    MessageType.RCS -> MessageSource.RCS_NOTIFICATION
}
