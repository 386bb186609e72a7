/*
 * Groups delivery status values into one immutable record: states as text, times in milliseconds,
 * and counts of jobs per state.
 */
package com.alremex.smsforwarder.sms

/**
 * As a data class, two snapshots with equal fields compare equal, and copy() changes single
 * fields; oldestIncompleteAgeMillis is the only nullable field, so readers must handle null there.
 */
data class BackgroundDeliverySnapshot(
    val smsReceiverRegistered: String,
    val rcsNotificationAccess: String,
    val rcsListenerConnected: String,
    val lastRcsReceivedAtMillis: Long,
    val lastForwardingAtMillis: Long,
    val pendingForwardingJobs: Int,
    val retryingForwardingJobs: Int,
    val pushPendingJobs: Int,
    val pushProcessingJobs: Int,
    val smsPendingJobs: Int,
    val smsSendingJobs: Int,
    val smsUnknownJobs: Int,
    val smsSentJobs: Int,
    val smsFailedJobs: Int,
    val smsWorkSummary: String,
    val oldestIncompleteAgeMillis: Long?,
    val mmsObserver: String,
    val lastWorkerFailureCode: String,
    val batteryOptimization: String,
)
