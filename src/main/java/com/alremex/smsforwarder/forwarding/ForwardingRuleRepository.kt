/*
 * Stores forwarding rules as one versioned JSON document under a single key in private shared
 * preferences, and converts between that document and ForwardingRule objects. All public methods
 * are synchronized, and each one reads through listRules. listRules first runs the one-time legacy
 * filter migration, then decodes and normalizes the rules, and rewrites the stored document in the
 * current format when needed. Every write replaces the whole document through encode, which stamps
 * the current VERSION. decode accepts any version from 1 up to VERSION, and fromJson reads each
 * field only from the version that introduced it.
 */
package com.alremex.smsforwarder.forwarding

import android.content.Context
import com.alremex.smsforwarder.filter.FilterMatchMode
import com.alremex.smsforwarder.sms.FilterPreferences
import com.alremex.smsforwarder.sms.MessageSource
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ForwardingRuleRepository(context: Context) {
    private val preferences =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    @Synchronized
    fun listRules(): List<ForwardingRule> {
        migrateLegacyIfNeeded()
        val raw = preferences.getString(KEY, null)
        val rules = decode(raw).map { it.withSourceDerivedMessageTypes() }
        val normalized = ForwardingRuleMigration.disableRulesWithoutRecipients(rules)
        // decode has already accepted the version at this point, so it lies in 1..VERSION. For
        // example, a document stored at version 5 is rewritten as version 7 even when no rule
        // changed.
        val version = raw?.let { runCatching { JSONObject(it).optInt("version", -1) }.getOrDefault(-1) }
        // Persist again when rules were normalized or the stored format version differs.
        if (normalized != rules || (version != null && version != VERSION)) {
            // check turns a failed commit into an IllegalStateException, so no rules are returned
            // after a failed rewrite.
            check(preferences.edit().putString(KEY, encode(normalized)).commit())
        }
        // Only the returned list is sorted by order. The stored array keeps insertion order, and
        // saveRule appends at the end.
        return normalized.sortedBy { it.order }
    }

    @Synchronized
    fun getRule(id: String): ForwardingRule? {
        // A non-canonical id fails with IllegalArgumentException before anything is read.
        require(ForwardingRule.isCanonicalUuid(id)) { "invalid rule id" }
        // This goes through listRules, so a plain lookup can still migrate or rewrite the stored
        // document.
        return listRules().firstOrNull { it.id == id }
    }

    @Synchronized
    fun saveRule(rule: ForwardingRule): Boolean {
        val saved = rule.withSourceDerivedMessageTypes().validate()
        // Unlike the normalization in listRules, saving requires destinations, so a rule with only
        // recipient device ids is rejected here.
        require(saved.destinations.isNotEmpty()) { "at least one destination is required" }
        // Any stored rule with the same id is dropped and the new one is appended, so this both
        // inserts and updates. Position in storage does not matter because listRules sorts by
        // order.
        val next = listRules().filterNot { it.id == saved.id } + saved
        return preferences.edit().putString(KEY, encode(next)).commit()
    }

    @Synchronized
    fun deleteRule(id: String): Boolean {
        require(ForwardingRule.isCanonicalUuid(id)) { "invalid rule id" }
        val current = listRules()
        // An unknown id returns false without writing.
        if (current.none { it.id == id }) return false
        return preferences.edit().putString(KEY, encode(current.filterNot { it.id == id })).commit()
    }

    @Synchronized
    fun replaceRules(rules: List<ForwardingRule>): Boolean {
        // Nothing is merged with the stored rules: the given list becomes the whole document, and
        // an empty list clears every rule.
        val normalized = rules.map { it.withSourceDerivedMessageTypes().validate() }
        require(normalized.all { it.destinations.isNotEmpty() }) { "at least one destination is required" }
        // Two rules that share id "a" give a distinct count of 1 against a size of 2, so the call
        // fails.
        require(normalized.map { it.id }.distinct().size == normalized.size) { "duplicate rule id" }
        return preferences.edit().putString(KEY, encode(normalized)).commit()
    }

    private fun migrateLegacyIfNeeded() {
        // This runs only while the rules key has never been written. Once any write creates the
        // key, including one that stores an empty array, legacy settings are not read again.
        if (preferences.contains(KEY)) return
        val legacy = FilterPreferences.readIfConfigured(preferences) ?: return
        // Each non-blank legacy substring becomes a one-element list, and the single legacy match
        // mode is used for both senders and keywords.
        val migrated = ForwardingRule(
            id = UUID.randomUUID().toString(),
            name = "기존 필터",
            enabled = legacy.enabled,
            senders = if (legacy.senderContains.isBlank()) emptyList() else listOf(legacy.senderContains),
            senderMatch = legacy.matchMode,
            keywords = if (legacy.keywordContains.isBlank()) emptyList() else listOf(legacy.keywordContains),
            keywordMatch = legacy.matchMode
        ).validate()
        // The commit result is not checked, and listRules then decodes whatever ended up stored.
        preferences.edit().putString(KEY, encode(listOf(migrated))).commit()
    }

    private fun decode(raw: String?): List<ForwardingRule> {
        // Null or blank input means no rules, not an error.
        if (raw.isNullOrBlank()) return emptyList()
        val root = JSONObject(raw)
        val version = root.optInt("version", -1)
        // A missing version reads as -1 and is rejected, as are 0 and anything above VERSION, such
        // as 8.
        require(version in 1..VERSION) { "unsupported rule version" }
        // A document without a rules array decodes to an empty list.
        val array = root.optJSONArray("rules") ?: JSONArray()
        return List(array.length()) { index -> fromJson(array.getJSONObject(index), version).validate() }
    }

    private fun encode(rules: List<ForwardingRule>): String {
        val array = JSONArray()
        // Every write stamps the current VERSION, which is how the rewrite in listRules upgrades
        // older documents.
        rules.forEach { array.put(toJson(it.validate())) }
        return JSONObject()
            .put("version", VERSION)
            .put("rules", array)
            .toString()
    }

    private fun toJson(rule: ForwardingRule): JSONObject =
        JSONObject()
            .put("id", rule.id)
            .put("name", rule.name)
            .put("enabled", rule.enabled)
            .put("order", rule.order)
            .put("messageTypes", JSONArray(rule.messageTypes.map { it.name }))
            .put("senders", JSONArray(rule.senders))
            .put("senderMatch", rule.senderMatch.name)
            .put("keywords", JSONArray(rule.keywords))
            .put("keywordMatch", rule.keywordMatch.name)
            .put("recipientDeviceIds", JSONArray(rule.recipientDeviceIds))
            .put("conditionMode", rule.conditionMode.name)
            .put("keywordGroups", JSONArray().also { groups ->
                rule.keywordGroups.forEach { groups.put(JSONArray(it)) }
            })
            .put("sources", JSONArray(rule.sources.map { it.name }))
            .put(
                "template",
                JSONObject()
                    .put("mode", rule.template.mode.name)
                    .put("prefix", rule.template.prefix)
                    .put("suffix", rule.template.suffix)
                    .put("replacement", rule.template.replacement)
                    .put("custom", rule.template.custom)
            )
            .put("destinations", JSONArray().also {
                rule.destinations.forEach { destination ->
                    it.put(JSONObject()
                        .put("type", destination.type.name)
                        .put("value", destination.value)
                        .put("subscriptionId", destination.subscriptionId ?: JSONObject.NULL))
                }
            })

    /**
     * Base fields use get* and throw when missing. messageTypes, senderMatch, keywordMatch and
     * destination type go through valueOf, so an unknown name throws. Unknown condition modes and
     * template modes fall back to a default, and unknown sources are dropped.
     */
    private fun fromJson(value: JSONObject, version: Int): ForwardingRule =
        ForwardingRule(
            id = value.getString("id"),
            name = value.getString("name"),
            enabled = value.getBoolean("enabled"),
            order = value.getInt("order"),
            messageTypes = value.getJSONArray("messageTypes").let { array ->
                List(array.length()) { index -> ForwardingMessageType.valueOf(array.getString(index)) }
            },
            senders = value.getJSONArray("senders").toStringList(),
            senderMatch = FilterMatchMode.valueOf(value.getString("senderMatch")),
            keywords = value.getJSONArray("keywords").toStringList(),
            keywordMatch = FilterMatchMode.valueOf(value.getString("keywordMatch")),
            recipientDeviceIds = if (version >= 2) {
                // Version 1 documents have no recipient list. A missing array in later versions
                // also reads as empty.
                value.optJSONArray("recipientDeviceIds")?.toStringList().orEmpty()
            } else {
                emptyList()
            },
            conditionMode = runCatching {
                // This is read at every version, and an absent or unknown value falls back to ALL.
                ForwardingConditionMode.valueOf(value.optString("conditionMode", ForwardingConditionMode.ALL.name))
            }.getOrDefault(ForwardingConditionMode.ALL),
            keywordGroups = if (version >= 4) {
                // Each keyword group is a nested string array.
                value.optJSONArray("keywordGroups")?.let { groups ->
                    List(groups.length()) { index -> groups.getJSONArray(index).toStringList() }
                }.orEmpty()
            } else {
                emptyList()
            },
            sources = if (version >= 6) {
                value.optJSONArray("sources")?.let { array ->
                    List(array.length()) { index ->
                        runCatching { MessageSource.valueOf(array.getString(index)) }.getOrNull()
                    }.filterNotNull()
                }.orEmpty()
            } else {
                emptyList()
            },
            template = if (version >= 7) {
                // Before version 7, or when the template object is missing, the default
                // ForwardingTemplate is used.
                value.optJSONObject("template")?.let { templateJson ->
                    ForwardingTemplate(
                        mode = runCatching {
                            ForwardingTemplateMode.valueOf(templateJson.optString("mode", ForwardingTemplateMode.ORIGINAL.name))
                        }.getOrDefault(ForwardingTemplateMode.ORIGINAL),
                        prefix = templateJson.optString("prefix"),
                        suffix = templateJson.optString("suffix"),
                        replacement = templateJson.optString("replacement"),
                        custom = templateJson.optString("custom")
                    )
                } ?: ForwardingTemplate()
            } else {
                ForwardingTemplate()
            },
            destinations = if (version >= 5) {
                // Destinations start at version 5. An older rule decodes with none, and listRules
                // disables it if it also has no recipient device ids.
                value.optJSONArray("destinations")?.let { array ->
                    List(array.length()) { index ->
                        val destination = array.getJSONObject(index)
                        ForwardingDestination(
                            type = ForwardingDestinationType.valueOf(destination.getString("type")),
                            value = destination.getString("value"),
                            subscriptionId = destination.takeIf {
                                it.has("subscriptionId") && !it.isNull("subscriptionId")
                            }?.getString("subscriptionId")
                        )
                    }
                }.orEmpty()
            } else {
                emptyList()
            }
        )

    private fun JSONArray.toStringList(): List<String> =
        List(length()) { index -> getString(index) }

    companion object {
        private const val PREFERENCES = "forwarding_settings"
        private const val KEY = "forwarding_rules"
        /**
         * decode rejects any stored version above this value, and listRules rewrites any document
         * below it in the current format.
         */
        private const val VERSION = 7
    }
}
