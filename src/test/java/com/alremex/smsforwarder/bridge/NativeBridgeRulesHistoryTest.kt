/*
 * Calls NativeBridge's filter, rule and history methods with JSON strings, as the web page does,
 * and checks the JSON they return. Each test starts from a fresh TestEnv and a new bridge, with no
 * relay involved. Valid input comes back normalised, and bad input gets a named error code while
 * the stored state stays unchanged. History entries and forwarding jobs are written straight
 * through their stores and repositories, so paging and target counts can be checked against known
 * data.
 */
package com.alremex.smsforwarder.bridge

import android.app.Application
import com.alremex.smsforwarder.TestEnv
import com.alremex.smsforwarder.backup.HistoryStore
import com.alremex.smsforwarder.forwarding.ForwardingJobRepository
import com.alremex.smsforwarder.forwarding.SmsForwardingJobRepository
import com.alremex.smsforwarder.sms.Message
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The bridge's filter, rule and history jobs, as the web page calls them. */
@RunWith(RobolectricTestRunner::class)
class NativeBridgeRulesHistoryTest {
    private lateinit var app: Application
    private lateinit var bridge: NativeBridge

    @Before
    fun setUp() {
        app = TestEnv.start()
        bridge = NativeBridge(app)
    }

    @After
    fun tearDown() = TestEnv.stop()

    private fun json(value: String) = JSONObject(value)

    /**
     * Builds a valid SMS rule with a random id. The name and phone can be replaced to test
     * trimming, normalisation and refusal.
     */
    private fun rule(name: String = "otp", phone: String = "010-2222-3333") = JSONObject()
        .put("id", UUID.randomUUID().toString()).put("name", name).put("enabled", true).put("order", 0)
        .put("messageTypes", JSONArray().put("SMS")).put("senders", JSONArray()).put("senderMatch", "ANY")
        .put("keywords", JSONArray().put("otp")).put("keywordMatch", "ANY")
        .put("destinations", JSONArray().put(JSONObject().put("type", "SMS_PHONE").put("value", phone)))

    /**
     * Rule ids in the order listListForwardingRules returns them.
     */
    private fun ruleIds(): List<String> = json(bridge.listForwardingRules()).getJSONArray("rules")
        .let { rules -> (0 until rules.length()).map { rules.getJSONObject(it).getString("id") } }

    @Test
    fun filterSettingsAreSavedAndBadOnesRefused() {
        // The sender " bank " is saved trimmed, as the read-back below shows.
        assertEquals(true, json(bridge.setFilterSettings("""{"enabled":true,"sender":" bank ","keyword":"otp","matchMode":"ANY"}""")).getBoolean("ok"))
        // This one has enabled as a string and an empty keyword.
        val bad = """{"enabled":"true","sender":"x","keyword":"","matchMode":"ANY"}"""
        assertEquals("invalid_filter_settings", json(bridge.setFilterSettings(bad)).getString("error"))
        val settings = json(bridge.getFilterSettings())
        // The refused settings left the earlier saved values in place.
        assertEquals(listOf(true, "bank", "otp", "ANY"), listOf("enabled", "sender", "keyword", "matchMode").map(settings::get))
    }

    @Test
    fun rulesAreSavedListedReplacedWholeAndDeleted() {
        val saved = json(bridge.saveForwardingRule(rule(name = " Bank ").toString())).getJSONObject("rule")
        assertEquals("Bank", saved.getString("name"))
        // The phone 010-2222-3333 comes back with the dashes removed, as 01022223333.
        assertEquals("01022223333", saved.getJSONArray("destinations").getJSONObject(0).getString("value"))
        assertEquals("invalid_forwarding_rule", json(bridge.saveForwardingRule(rule(phone = "x").toString())).getString("error"))
        val id = saved.getString("id")
        assertEquals(listOf(id), ruleIds())

        val second = rule()
        val badList = JSONArray().put(second).put(rule(phone = "x")).toString()
        // One bad rule makes the whole list fail, and the stored list is left as it was.
        assertEquals("invalid_forwarding_rules", json(bridge.replaceForwardingRules(badList)).getString("error"))
        assertEquals(listOf(id), ruleIds())
        // Replacing with the saved rule and the new one keeps both ids; they are compared as a
        // set, so order is not checked.
        assertEquals(true, json(bridge.replaceForwardingRules(JSONArray().put(saved).put(second).toString())).getBoolean("ok"))
        assertEquals(setOf(id, second.getString("id")), ruleIds().toSet())

        assertEquals(true, json(bridge.deleteForwardingRule(id)).getBoolean("ok"))
        assertEquals(listOf(second.getString("id")), ruleIds())
        // Deleting an id that is already gone is refused.
        assertEquals("forwarding_rule_delete_failed", json(bridge.deleteForwardingRule(id)).getString("error"))
    }

    @Test
    fun historyIsPagedWithTargetCountsAndDeleted() {
        // Stores three messages with timestamps 1, 2 and 3 and keeps their ids in order.
        val ids = HistoryStore(app).use { store ->
            (1..3).map { Message(sender = "0101111222$it", text = "m$it", timestampMillis = it.toLong()).also { m -> store.add("self", m) }.messageId }
        }
        // Two jobs to one device and one SMS job count as two targets.
        val device = UUID.randomUUID().toString()
        // Two jobs to the same device count as one target.
        repeat(2) { ForwardingJobRepository(app).create(ids[0], device) }
        // The SMS job adds a second target for ids[0], for a count of 2.
        SmsForwardingJobRepository(app).createManual(ids[0], "01022223333")

        // With three messages and a page size of 2, offset 0 returns two messages with hasMore
        // true, and offset 2 returns one with hasMore false.
        val first = json(bridge.getHistoryPage(2, 0))
        val rest = json(bridge.getHistoryPage(2, 2))
        assertEquals(listOf(2, 1), listOf(first, rest).map { it.getJSONArray("messages").length() })
        assertEquals(listOf(true, false), listOf(first, rest).map { it.getBoolean("hasMore") })
        val counts = listOf(first, rest).flatMap { page ->
            page.getJSONArray("messages").let { m -> (0 until m.length()).map(m::getJSONObject) }
        }.associate { it.getString("messageId") to it.getInt("deliveryTargetCount") }
        assertEquals(mapOf(ids[0] to 2, ids[1] to 0, ids[2] to 0), counts)
        // A page size of 0 is refused.
        assertEquals("invalid_history_request", json(bridge.getHistoryPage(0, 0)).getString("error"))

        assertEquals(true, json(bridge.deleteHistory(ids[0])).getBoolean("ok"))
        // A second delete of the same message finds nothing, while a malformed id gets its own
        // error code.
        assertEquals("history_message_not_found", json(bridge.deleteHistory(ids[0])).getString("error"))
        assertEquals("invalid_history_message_id", json(bridge.deleteHistory("x")).getString("error"))
        // Two of the three messages remain after the delete.
        assertEquals(2, json(bridge.getHistoryPage(10, 0)).getJSONArray("messages").length())
    }
}
