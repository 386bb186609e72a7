/*
 * Shows a confirmation dialog before a history SMS is resent. Forwarding rules are loaded and
 * turned into candidate texts, each shown as a radio option with a live preview, and the chosen
 * option goes to onConfirm only when the positive button is tapped. If loading or building fails,
 * the dialog falls back to an original-text-only option and shows a warning. If that fallback
 * fails too, an info dialog appears and nothing is sent. Each stage records a diagnostics event,
 * and show catches any remaining exception with a toast.
 */
package com.alremex.smsforwarder.history

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.alremex.smsforwarder.backup.HistoryMessage
import com.alremex.smsforwarder.forwarding.ForwardingRuleRepository

object HistorySmsResendPreviewDialog {
  fun show(
    activity: Activity,
    history: HistoryMessage,
    phoneNumber: String,
    subscriptionLabel: String,
    onConfirm: (HistorySmsResendPreviewOption) -> Unit,
  ) {
    // The callback sets this just before dialog.show(), so a later failure is recorded under stage
    // DIALOG_SHOW and an earlier one under DIALOG_BUILD.
    var dialogShown = false
    runCatching {
      showInternal(activity, history, phoneNumber, subscriptionLabel, onConfirm) {
        dialogShown = true
      }
    }.onFailure { error ->
      HistoryResendDiagnostics.record(
        activity,
        "RESEND_FAILED",
        if (dialogShown) "DIALOG_SHOW" else "DIALOG_BUILD",
        error,
      )
      Toast.makeText(activity, "재발송 미리보기를 표시하지 못했습니다.", Toast.LENGTH_LONG).show()
    }
  }

  private fun showInternal(
    activity: Activity,
    history: HistoryMessage,
    phoneNumber: String,
    subscriptionLabel: String,
    onConfirm: (HistorySmsResendPreviewOption) -> Unit,
    onDialogShowStarted: () -> Unit,
  ) {
    HistoryResendDiagnostics.record(activity, "RESEND_HISTORY_LOADED")
    HistoryResendDiagnostics.record(activity, "RESEND_RULE_LOAD_STARTED", "RULE_LOAD")
    // A rule-load exception is caught here rather than aborting, so the dialog can still offer the
    // original text.
    val rules = runCatching { ForwardingRuleRepository(activity).listRules() }
    rules.exceptionOrNull()?.let { error ->
      HistoryResendDiagnostics.record(activity, "RESEND_FAILED", "RULE_LOAD", error)
    }
    val optionsResult = if (rules.isSuccess) {
      HistoryResendDiagnostics.record(activity, "RESEND_PREVIEW_STARTED", "PREVIEW_BUILD")
      runCatching { HistorySmsResendPreview.options(history, rules.getOrThrow()) }
    } else {
      // When the rules failed, optionsResult carries the same error, so getOrNull below yields
      // null and the fallback path runs.
      Result.failure(rules.exceptionOrNull() ?: IllegalStateException())
    }
    optionsResult.exceptionOrNull()?.let { error ->
      HistoryResendDiagnostics.record(activity, "RESEND_FAILED", "PREVIEW_BUILD", error)
    }
    val rulesLoadFailed = rules.isFailure
    // This requires the rules to have loaded, so at most one of the two flags is true and only one
    // failure event is recorded.
    val previewBuildFailed = rules.isSuccess && optionsResult.isFailure
    if (rulesLoadFailed || previewBuildFailed) {
      val event = if (rulesLoadFailed) "HISTORY_RESEND_RULES_LOAD_FAILED" else "HISTORY_RESEND_PREVIEW_FAILED"
      val reason = if (rulesLoadFailed) "rules_load_failed" else "preview_build_failed"
      // A PreviewFailure reports its own stage; any other exception falls back to PREVIEW_BUILD.
      val stage = if (rulesLoadFailed) "RULE_LOAD" else (optionsResult.exceptionOrNull() as? HistorySmsResendPreview.PreviewFailure)?.stage ?: "PREVIEW_BUILD"
      HistoryResendDiagnostics.record(activity, event, stage, rules.exceptionOrNull() ?: optionsResult.exceptionOrNull() ?: IllegalStateException(), reason)
    }
    // Without rule-based options, only the original text can be offered
    val options = optionsResult.getOrNull() ?: run {
      val fallback = runCatching { HistorySmsResendPreview.originalOnly(history) }
      fallback.exceptionOrNull()?.let { error ->
        val stage = (error as? HistorySmsResendPreview.PreviewFailure)?.stage ?: "TEMPLATE_RENDER"
        HistoryResendDiagnostics.record(activity, "HISTORY_RESEND_PREVIEW_FAILED", stage, error, "preview_fallback_failed")
        AlertDialog.Builder(activity).setTitle("SMS 재발송 미리보기").setMessage("미리보기를 표시하지 못했습니다. 원문 발송도 준비하지 못했으므로 발송하지 않았습니다.").setPositiveButton("확인", null).show()
        // Leaves without building the options dialog, so onConfirm is never called.
        return
      }
      fallback.getOrThrow()
    }
    HistoryResendDiagnostics.record(activity, "RESEND_DIALOG_BUILD_STARTED", "DIALOG_BUILD")
    // A captured var: radio clicks overwrite it and the positive button reads it, so the last
    // tapped option is the one sent.
    var selectedIndex = HistorySmsResendPreview.preferredIndex(options)
    val dpScale = activity.resources.displayMetrics.density
    // Converts dp to pixels, truncating; for example, 20 at density 2.75 gives 55.
    fun dp(value: Int): Int = (value * dpScale).toInt()
    val previewText = TextView(activity).apply {
      textSize = 14f
      setTextColor(Color.rgb(23, 32, 51))
      setPadding(0, dp(12), 0, dp(8))
    }
    val radioGroup = RadioGroup(activity).apply {
      orientation = RadioGroup.VERTICAL
      options.forEachIndexed { index, option ->
        addView(RadioButton(activity).apply {
          // Each button needs a distinct id for RadioGroup to keep exactly one checked.
          id = View.generateViewId()
          text = option.label
          isChecked = index == selectedIndex
          setOnClickListener {
            selectedIndex = index
            previewText.text = "미리보기\n${options[selectedIndex].renderedText}"
          }
        }, RadioGroup.LayoutParams(
          RadioGroup.LayoutParams.MATCH_PARENT,
          RadioGroup.LayoutParams.WRAP_CONTENT,
        ))
      }
    }
    // Set once for the preselected option, since the listeners only update the preview on taps.
    previewText.text = "미리보기\n${options[selectedIndex].renderedText}"
    val content = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(20), 0, dp(20), dp(4))
      addView(TextView(activity).apply {
        text = "수신 번호: $phoneNumber\n발송 회선: $subscriptionLabel"
        textSize = 13f
        setTextColor(Color.rgb(91, 103, 128))
        setPadding(0, dp(4), 0, dp(8))
      })
      // The warning appears only when the options came from the fallback.
      if (rulesLoadFailed || previewBuildFailed) {
        addView(TextView(activity).apply {
          text = if (rulesLoadFailed) {
            "전달 규칙을 불러오지 못했습니다. 규칙 변환 없이 원문 발송만 가능합니다. 원문 발송을 선택하고 확인해야 발송됩니다."
          } else {
            "규칙 변환 미리보기를 만들지 못했습니다. 원문 발송만 가능합니다. 원문 발송을 선택하고 확인해야 발송됩니다."
          }
          textSize = 13f
          setTextColor(Color.rgb(176, 83, 36))
          setPadding(0, 0, 0, dp(8))
        })
      }
      addView(radioGroup)
      addView(previewText)
    }
    // The positive button gets no listener here because getButton returns null until the dialog is
    // shown. The listener attached in setOnShowListener replaces the default click-to-dismiss, so
    // this code controls the dismiss-then-send order.
    val dialog = AlertDialog.Builder(activity)
      .setTitle("SMS 재발송 미리보기")
      .setView(ScrollView(activity).apply { addView(content) })
      .setNegativeButton("취소", null)
      .setPositiveButton("확인 후 발송", null)
      .create()
    dialog.setOnShowListener {
      runCatching {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { button ->
          runCatching {
            // Disabling the button first stops a quick second tap from calling onConfirm twice.
            button.isEnabled = false
            val option = options[selectedIndex]
            dialog.dismiss()
            onConfirm(option)
          }.onFailure { error ->
            HistoryResendDiagnostics.record(activity, "RESEND_FAILED", "DIALOG_SHOW", error)
          }
        }
      }.onFailure { error ->
        HistoryResendDiagnostics.record(activity, "RESEND_FAILED", "DIALOG_SHOW", error)
      }
    }
    HistoryResendDiagnostics.record(activity, "RESEND_DIALOG_SHOW_STARTED", "DIALOG_SHOW")
    // Flagged before show(), so an exception thrown inside show() is attributed to DIALOG_SHOW.
    onDialogShowStarted()
    dialog.show()
    HistoryResendDiagnostics.record(activity, "RESEND_DIALOG_SHOWN", "DIALOG_SHOW")
  }
}
