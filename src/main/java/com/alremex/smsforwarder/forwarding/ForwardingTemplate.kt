/*
 * Turns an SMS Message into forwarded text according to the template's mode: the original text,
 * the text wrapped in an expanded prefix and suffix, or a fully expanded replacement or custom
 * template. render picks the branch, and expand substitutes text, sender and source-name
 * placeholders, then the formatted time, then strips any leftover brace tokens. Each stage wraps
 * failures in RenderFailure, which records the stage, an exception category and placeholderType.
 * failureDiagnostics turns any error into key=value strings.
 */
package com.alremex.smsforwarder.forwarding

import android.view.WindowManager
import com.alremex.smsforwarder.sms.Message
import java.text.DateFormat
import java.util.Date
import java.util.regex.PatternSyntaxException

data class ForwardingTemplate(
    val mode: ForwardingTemplateMode = ForwardingTemplateMode.ORIGINAL,
    val prefix: String = "",
    val suffix: String = "",
    val replacement: String = "",
    val custom: String = ""
) {
    /**
     * ORIGINAL ignores every template field, so nothing is expanded for it.
     */
    fun render(message: Message): String = try {
        when (mode) {
            ForwardingTemplateMode.ORIGINAL -> message.text
            // Only prefix and suffix are expanded, so brace tokens inside message.text survive
            // here.
            ForwardingTemplateMode.PREFIX_SUFFIX -> expand(message, prefix) + message.text + expand(message, suffix)
            ForwardingTemplateMode.REPLACEMENT -> expand(message, replacement)
            ForwardingTemplateMode.CUSTOM -> expand(message, custom)
        }
    } catch (e: RenderFailure) {
        // Rethrown unchanged so the stage recorded inside expand is not overwritten by
        // CONCATENATE.
        throw e
    } catch (t: Throwable) {
        throw RenderFailure("CONCATENATE", safeExceptionType(t), placeholderType(), t)
    }

    // Classifies which placeholders the template fields use: UNKNOWN if any unrecognised one appears,
    // otherwise NONE, the single type used, or MULTIPLE.
    fun placeholderType(): String {
        // The separator stops a known placeholder from matching across two adjacent fields.
        val source = listOf(prefix, suffix, replacement, custom).joinToString("\u0000")
        val known = listOf(
            "{원문}" to "ORIGINAL",
            "{발신자}" to "SENDER",
            "{출처}" to "SOURCE",
            "{시간}" to "TIME"
        )
        val found = known.mapNotNull { (placeholder, type) -> type.takeIf { source.contains(placeholder) } }.toSet()
        val allKnown = known.map { (placeholder, _) -> placeholder }.toSet()
        // A known placeholder used next to an unrecognised token such as {foo} still yields
        // UNKNOWN.
        val hasUnknown = Regex("""\{[^}]+\}""").findAll(source).any { it.value !in allKnown }
        return when {
            hasUnknown -> "UNKNOWN"
            found.isEmpty() -> "NONE"
            found.size == 1 -> found.single()
            else -> "MULTIPLE"
        }
    }

    private fun expand(message: Message, value: String): String {
        val replaced = try {
            value
                .replace("{원문}", message.text)
                .replace("{발신자}", message.sender)
                .replace("{출처}", message.source.name)
        } catch (t: Throwable) {
            throw RenderFailure("EXPAND_VALUES", safeExceptionType(t), placeholderType(), t)
        }
        // The check runs after substitution, so a time token that came from the message text or
        // sender is formatted too.
        val withTime = if (replaced.contains("{시간}")) {
            try {
                replaced.replace(
                    "{시간}",
                    DateFormat.getDateTimeInstance().format(Date(message.timestampMillis)),
                )
            } catch (t: Throwable) {
                throw RenderFailure("TIME_FORMAT", safeExceptionType(t), placeholderType(), t)
            }
        } else {
            replaced
        }
        // Any remaining placeholder-like tokens are removed.
        return try {
            // Brace tokens brought in by the substituted text, sender or source name are stripped
            // as well.
            withTime.replace(Regex("""\{[^}]+\}"""), "")
        } catch (t: Throwable) {
            throw RenderFailure("UNKNOWN_PLACEHOLDER", safeExceptionType(t), placeholderType(), t)
        }
    }

    internal fun failureDiagnostics(error: Throwable): Array<String> = if (error is RenderFailure) {
        arrayOf("renderStage=${error.renderStage}", "exceptionType=${error.exceptionType}", "placeholderType=${error.placeholderType}")
    } else {
        // The stage is unknown here, so placeholderType is recomputed from this template's fields.
        arrayOf("renderStage=UNKNOWN", "exceptionType=${safeExceptionType(error)}", "placeholderType=${placeholderType()}")
    }

    private fun safeExceptionType(error: Throwable): String = when (error) {
        is PatternSyntaxException -> "PATTERN"
        is NullPointerException -> "NULL_POINTER"
        is IllegalArgumentException -> "ILLEGAL_ARGUMENT"
        is IndexOutOfBoundsException -> "INDEX"
        is IllegalStateException -> "ILLEGAL_STATE"
        is SecurityException -> "SECURITY"
        is WindowManager.BadTokenException -> "WINDOW"
        else -> "UNKNOWN"
    }

    /**
     * Holds only category strings, while the original exception stays available as cause.
     */
    class RenderFailure(
        val renderStage: String,
        val exceptionType: String,
        val placeholderType: String,
        cause: Throwable
    ) : RuntimeException(cause)
}
