package com.alremex.smsforwarder.sms

import android.service.notification.NotificationListenerService

// SKELETON: replaced by the real listener (issue 7).
class AlremexNotificationListenerService : NotificationListenerService()
