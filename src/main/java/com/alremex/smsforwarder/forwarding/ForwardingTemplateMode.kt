/*
 * Lists the four ways ForwardingTemplate.render builds forwarded text.
 */
package com.alremex.smsforwarder.forwarding

enum class ForwardingTemplateMode { ORIGINAL, PREFIX_SUFFIX, REPLACEMENT, CUSTOM }
