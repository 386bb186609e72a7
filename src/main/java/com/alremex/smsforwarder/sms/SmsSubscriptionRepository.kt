/*
 * Builds the list of SMS lines a user can choose and turns a chosen key into an SmsManager. The
 * list always starts with the default entry keyed DEFAULT_KEY. One entry per active subscription,
 * keyed by its subscription id as text, is added only when READ_PHONE_STATE is granted.
 * getSmsManager checks a key against this same list, so a subscription that is inactive or
 * unreadable yields null.
 */
package com.alremex.smsforwarder.sms

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.SmsManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager

object SmsSubscriptionRepository {
    const val DEFAULT_KEY = "DEFAULT"

    fun options(context: Context): List<SmsSubscriptionOption> {
        val options = mutableListOf(
            SmsSubscriptionOption(key = DEFAULT_KEY, label = "기본 문자 회선")
        )
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return options
        }
        val manager = context.getSystemService(SubscriptionManager::class.java) ?: return options
        // The subscription query can throw, and any failure is treated as no subscriptions.
        val subscriptions = runCatching { manager.activeSubscriptionInfoList.orEmpty() }.getOrDefault(emptyList())
        options += subscriptions.map { it.toOption() }
        // distinctBy keeps the first entry for each key.
        return options.distinctBy { it.key }
    }

    fun getSmsManager(context: Context, key: String?): SmsManager? {
        // A null, blank or DEFAULT key all select the default manager without consulting the list.
        if (key.isNullOrBlank() || key == DEFAULT_KEY) return SmsManager.getDefault()
        val subscriptionId = key.toIntOrNull() ?: return null
        // For example, a key of "2" after READ_PHONE_STATE is revoked finds only the default
        // entry, so null is returned.
        if (options(context).none { it.key == key }) return null
        return SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
    }

    private fun SubscriptionInfo.toOption(): SmsSubscriptionOption {
        // A null or blank display name falls back to a fixed label followed by the subscription
        // id.
        val displayName = displayName?.toString()?.takeIf { it.isNotBlank() }
            ?: "문자 회선 $subscriptionId"
        return SmsSubscriptionOption(key = subscriptionId.toString(), label = displayName)
    }
}
