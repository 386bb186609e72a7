/*
 * Filter settings whose defaults give a disabled rule with no criteria, which never matches.
 */
package com.alremex.smsforwarder.filter

data class FilterRule(
    val enabled: Boolean = false,
    val senderContains: String = "",
    val keywordContains: String = "",
    val matchMode: FilterMatchMode = FilterMatchMode.ALL
)
