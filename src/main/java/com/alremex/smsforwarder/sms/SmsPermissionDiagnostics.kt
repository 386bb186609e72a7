/*
 * Records the app's SEND_SMS permission state to MessageReceiveDiagnosticStore and builds a
 * snapshot of it as labeled lines. Every platform query except the runtime-grant check is wrapped
 * in runCatching. Where the API needs it, a query is also gated by an SDK check, and it falls back
 * to a shared placeholder string instead of throwing. A shared-preferences flag remembers that the
 * permission was requested. shouldOpenSettingsAfterRequest combines that flag with the
 * hard-restricted flag and the rationale result.
 */
package com.alremex.smsforwarder.sms

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object SmsPermissionDiagnostics {
    /**
     * Each field holds a readable string rather than a boolean, so a query that could not run
     * shows the placeholder instead of a false value.
     */
    data class Snapshot(
        val runtimeGranted: String,
        val hardRestricted: String,
        val appOps: String,
        val installSource: String,
        val restrictedAllowlist: String
    ) {
        fun lines(): List<String> = listOf(
            "SEND_SMS runtime=$runtimeGranted",
            "SEND_SMS hard-restricted=$hardRestricted",
            "SEND_SMS AppOps=$appOps",
            "설치 출처=$installSource",
            "restricted allowlist=$restrictedAllowlist"
        )
    }

    /**
     * Writes two events: whether SEND_SMS is among the manifest's requested permissions, and
     * whether it is granted at runtime.
     */
    fun recordRuntimeState(context: Context) {
        val appContext = context.applicationContext
        if (isManifestDeclared(appContext)) {
            record(appContext, "SEND_SMS_MANIFEST_DECLARED")
        } else {
            record(appContext, "SEND_SMS_MANIFEST_MISSING")
        }
        record(
            appContext,
            if (isGranted(appContext)) {
                "SEND_SMS_RUNTIME_GRANTED"
            } else {
                "SEND_SMS_RUNTIME_DENIED"
            }
        )
    }

    /**
     * Logs the current grant and returns it, so a caller can check and record in one step.
     */
    fun recordWorkerCheck(context: Context): Boolean {
        val appContext = context.applicationContext
        val granted = isGranted(appContext)
        record(
            appContext,
            if (granted) "SEND_SMS_WORKER_CHECK_GRANTED" else "SEND_SMS_WORKER_CHECK_DENIED"
        )
        return granted
    }

    /**
     * The flag is written with apply(), so it reaches disk asynchronously, but wasRequested in the
     * same process reads it back from the in-memory preferences.
     */
    fun recordRequested(context: Context) {
        context.applicationContext
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(SEND_SMS_REQUESTED_KEY, true)
            .apply()
        record(context.applicationContext, "SEND_SMS_PERMISSION_REQUESTED")
    }

    fun wasRequested(context: Context): Boolean =
        context.applicationContext
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getBoolean(SEND_SMS_REQUESTED_KEY, false)

    /**
     * Builds a full snapshot, running every platform query, only to compare one field with the
     * value hardRestricted produces when the flag is set. Below Android P that field is the
     * placeholder, so the result is false.
     */
    fun isHardRestricted(context: Context): Boolean =
        snapshot(context).hardRestricted == "예"

    /**
     * True only when SEND_SMS is hard-restricted, a request was recorded, and no rationale would
     * be shown. For example, if recordRequested was never called, the result is false whatever the
     * other inputs.
     */
    fun shouldOpenSettingsAfterRequest(
        context: Context,
        shouldShowRationale: Boolean
    ): Boolean = isHardRestricted(context) && wasRequested(context) && !shouldShowRationale

    fun recordResult(context: Context, granted: Boolean) {
        record(context.applicationContext, "SEND_SMS_PERMISSION_RESULT", "granted=$granted")
    }

    fun snapshot(context: Context): Snapshot {
        val appContext = context.applicationContext
        val packageManager = appContext.packageManager
        val runtimeGranted = if (isGranted(appContext)) "허용" else "미허용"
        val hardRestricted = hardRestricted(packageManager)
        val appOps = appOps(appContext)
        val installSource = installSource(packageManager, appContext.packageName)
        val allowlist = restrictedAllowlist(packageManager, appContext.packageName)
        return Snapshot(
            runtimeGranted = runtimeGranted,
            hardRestricted = hardRestricted,
            appOps = appOps,
            installSource = installSource,
            restrictedAllowlist = allowlist
        )
    }

    /**
     * Any package-manager failure counts as not declared, and a null requestedPermissions array is
     * treated as empty.
     */
    private fun isManifestDeclared(context: Context): Boolean = runCatching {
        val packageInfo = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_PERMISSIONS
        )
        (packageInfo.requestedPermissions ?: emptyArray()).contains(Manifest.permission.SEND_SMS)
    }.getOrDefault(false)

    private fun isGranted(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED

    /**
     * Stays at the placeholder below Android P or when the permission lookup throws.
     */
    private fun hardRestricted(packageManager: PackageManager): String {
        var result = "확인 불가"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            result = runCatching {
                val permissionInfo = packageManager.getPermissionInfo(Manifest.permission.SEND_SMS, 0)
                // 4 is the hard-restricted permission flag
                val hardRestricted = (permissionInfo.flags and 4) != 0
                if (hardRestricted) "예" else "아니오"
            }.getOrDefault(result)
        }
        return result
    }

    /**
     * A permission with no mapped op returns the placeholder straight from appOps. A missing
     * AppOpsManager throws at !!, and runCatching catches that like any other failure, giving the
     * placeholder. Unlisted modes map to it as well.
     */
    private fun appOps(context: Context): String {
        val result = "확인 불가"
        return runCatching {
            val op = AppOpsManager.permissionToOp(Manifest.permission.SEND_SMS) ?: return "확인 불가"
            val appOpsManager = context.getSystemService(AppOpsManager::class.java)!!
            when (
                appOpsManager.checkOpNoThrow(
                    op,
                    android.os.Process.myUid(),
                    context.packageName
                )
            ) {
                AppOpsManager.MODE_ALLOWED -> "허용"
                AppOpsManager.MODE_IGNORED -> "무시"
                AppOpsManager.MODE_ERRORED -> "거부"
                AppOpsManager.MODE_DEFAULT -> "기본"
                AppOpsManager.MODE_FOREGROUND -> "포그라운드만"
                else -> result
            }
        }.getOrDefault(result)
    }

    /**
     * getInstallSourceInfo is queried only from Android R on. Older versions, a lookup failure or
     * a null installing package all give the placeholder.
     */
    private fun installSource(packageManager: PackageManager, packageName: String): String {
        var result = "확인 불가"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            result = runCatching {
                packageManager.getInstallSourceInfo(packageName)
                    .installingPackageName
                    ?: "확인 불가"
            }.getOrDefault(result)
        }
        return result
    }

    /**
     * Checks the allowlist of restricted permissions that are allowed on upgrade, queried only
     * from Android Q on. Older versions or any failure give the placeholder.
     */
    private fun restrictedAllowlist(
        packageManager: PackageManager,
        packageName: String
    ): String {
        var result = "확인 불가"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            result = runCatching {
                val allowlisted = packageManager.getWhitelistedRestrictedPermissions(
                    packageName,
                    PackageManager.FLAG_PERMISSION_WHITELIST_UPGRADE
                )
                if (allowlisted.contains(Manifest.permission.SEND_SMS)) {
                    "SEND_SMS 포함"
                } else {
                    "SEND_SMS 미포함"
                }
            }.getOrDefault(result)
        }
        return result
    }

    /**
     * Every diagnostic write in this object goes through here, so a failing store never reaches
     * callers.
     */
    private fun record(context: Context, event: String, vararg metadata: String) {
        runCatching {
            MessageReceiveDiagnosticStore.record(context, event, *metadata)
        }
    }

    private const val PREFERENCES = "sms_permission_diagnostics"
    private const val SEND_SMS_REQUESTED_KEY = "send_sms_requested"
}
