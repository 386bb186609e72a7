/*
 * Builds the text choices shown before resending a history message by SMS. The original text
 * always comes first, then one option per forwarding rule matching the message, each rendered by
 * the rule's template and then SmsForwardingFormatter. Failures in rule evaluation or template
 * rendering are wrapped in PreviewFailure with a stage name and template diagnostics.
 */
package com.alremex.smsforwarder.history

import com.alremex.smsforwarder.backup.HistoryMessage
import com.alremex.smsforwarder.forwarding.ForwardingRule
import com.alremex.smsforwarder.forwarding.ForwardingRuleEvaluator
import com.alremex.smsforwarder.forwarding.ForwardingTemplate
import com.alremex.smsforwarder.sms.Message
import com.alremex.smsforwarder.sms.MessageSource
import com.alremex.smsforwarder.sms.MessageType
import com.alremex.smsforwarder.sms.SmsForwardingFormatter

object HistorySmsResendPreview {
    fun options(
        history: HistoryMessage,
        rules: Iterable<ForwardingRule>,
    ): List<HistorySmsResendPreviewOption> {
        // Converted once so rule matching and every rendering see the same Message.
        val message = history.toMessage()
        // Formats sender and raw body directly, without any template.
        val original = originalOption(history)
        val matched = try {
            ForwardingRuleEvaluator.matchedRules(message, rules)
        } catch (error: Throwable) {
            throw PreviewFailure("RULE_EVALUATION", ForwardingTemplate().failureDiagnostics(error), error)
        }
        // Rule options follow matchedRules order after the original at index 0.
        return listOf(original) + matched.map { rule ->
            option(rule.id, "규칙: ${rule.name}", rule.template, message)
        }
    }

    fun originalOnly(history: HistoryMessage): List<HistorySmsResendPreviewOption> = listOf(originalOption(history))

    fun originalOption(history: HistoryMessage): HistorySmsResendPreviewOption {
        return HistorySmsResendPreviewOption(
            ruleId = null,
            label = "원문 발송",
            template = ForwardingTemplate(),
            renderedText = SmsForwardingFormatter.format(history.sender, history.body),
        )
    }

    /**
     * Picks the first rule option when any rule matched, else the original; three options give 1,
     * one option gives 0.
     */
    fun preferredIndex(options: List<HistorySmsResendPreviewOption>): Int = if (options.size > 1) 1 else 0

    fun render(history: HistoryMessage, template: ForwardingTemplate): String = render(history.toMessage(), template)

    private fun option(
        id: String?,
        label: String,
        template: ForwardingTemplate,
        message: Message,
    ): HistorySmsResendPreviewOption = try {
        HistorySmsResendPreviewOption(id, label, template, render(message, template))
    } catch (error: Throwable) {
        throw PreviewFailure("TEMPLATE_RENDER", template.failureDiagnostics(error), error)
    }

    /**
     * The template renders the body and the formatter then combines it with the sender, as the
     * original option does with the raw body.
     */
    private fun render(message: Message, template: ForwardingTemplate): String =
        SmsForwardingFormatter.format(message.sender, template.render(message))

    // App-notification history is previewed as a message of its own type.
    private fun HistoryMessage.toMessage(): Message =
        Message(
            messageId,
            messageType,
            sender,
            body,
            timestampMillis,
            subject,
            source?.takeUnless { it == MessageSource.APP_NOTIFICATION } ?: when (messageType) {
                // A stored source that is null or APP_NOTIFICATION is replaced by one derived from
                // the type; RCS maps to RCS_NOTIFICATION.
                MessageType.SMS -> MessageSource.SMS
                MessageType.MMS -> MessageSource.MMS
                MessageType.RCS -> MessageSource.RCS_NOTIFICATION
            },
            sourceAppPackage,
        )

    /**
     * Stage is RULE_EVALUATION or TEMPLATE_RENDER; the underlying error is kept as the cause.
     */
    class PreviewFailure(
        val stage: String,
        val diagnostics: Array<String>,
        cause: Throwable,
    ) : RuntimeException(cause)
}
