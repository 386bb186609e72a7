/*
 * Orders and filters notification app candidates. Two fixed messaging packages form a recommended
 * list, and their order in it gives their rank. A search query matches either a candidate's label
 * or its package name.
 */
package com.alremex.smsforwarder.sms

object NotificationAppListPolicy {
    data class RcsRecommendation(val packageName: String, val displayName: String)

    val rcsRecommendations: List<RcsRecommendation> = listOf(
        RcsRecommendation(
            packageName = "com.google.android.apps.messaging",
            displayName = "Google \uba54\uc2dc\uc9c0"
        ),
        RcsRecommendation(
            packageName = "com.samsung.android.messaging",
            displayName = "\uc0bc\uc131 \uba54\uc2dc\uc9c0"
        )
    )

    /**
     * Listed packages rank 0 or 1 in list order, and any other package gets the list size, 2, so
     * recommended apps sort first.
     */
    fun recommendationRank(packageName: String): Int {
        return rcsRecommendations.indexOfFirst { it.packageName == packageName }
            .takeIf { it >= 0 } ?: rcsRecommendations.size
    }

    fun matches(candidate: NotificationAppCandidate, query: String): Boolean {
        // A blank query keeps every candidate; otherwise a case-insensitive substring in the label
        // or the package name matches.
        if (query.isBlank()) return true
        return candidate.label.contains(query, ignoreCase = true) ||
            candidate.packageName.contains(query, ignoreCase = true)
    }

    fun recommendationFor(packageName: String): RcsRecommendation? {
        return rcsRecommendations.firstOrNull { it.packageName == packageName }
    }
}
