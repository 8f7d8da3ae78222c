/*
 * Checks the masking rules. The default rule service from LyraPii.build() is run on free text and
 * on JSON. Then a PiiRuleService built by hand on a PiiPatternService shows how a regex pattern
 * and a JSON path pattern combine in one rule. applyRules takes a string and returns it masked,
 * and JSON input comes back as JSON.
 */
package com.ixleria.sdk.pii

import com.ixleria.pii.LyraPii
import com.ixleria.pii.model.PiiRuleDefinition
import com.ixleria.pii.patterns.JsonPathPattern
import com.ixleria.pii.patterns.RegexPattern
import com.ixleria.pii.service.PiiPatternService
import com.ixleria.pii.service.PiiRuleService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PiiRulesTest {
    private val rules = LyraPii.build().piiRuleService

    @Test fun freeTextLosesCardDataAndMails() {
        assertEquals(
            "Refused ****, expiry ****, ****, holder ****",
            rules.applyRules("Refused 4970 1000 0000 0003, expiry 12/2035, cvv 123, holder john.doe@example.com")
        )
    }

    @Test fun jsonLosesCardDataByPathAndKeepsTheRest() {
        val json = JSONObject(rules.applyRules(
            """{"paymentForm":{"pan":"4970100000000003","cardHolderMail":"jd@example.com","amount":1050},"note":"by jd@example.com"}"""
        ))
        val form = json.getJSONObject("paymentForm")
        // Keys matched by path are masked whole and a number outside them keeps its value. A mail
        // address inside another string value is masked by the text rules.
        assertEquals("****", form.getString("pan"))
        assertEquals("****", form.getString("cardHolderMail"))
        assertEquals(1050, form.get("amount"))
        assertEquals("by ****", json.getString("note"))
    }

    @Test fun aPathRuleKeepsANumberNumericSkipsUnknownPatternsAndLeavesFreeText() {
        val patterns = PiiPatternService().apply {
            addPatterns(mapOf("amountPath" to JsonPathPattern("$.order.amount", setOf("order"))))
        }
        val service = PiiRuleService(patterns).apply {
            addRules(mapOf("order" to PiiRuleDefinition(setOf("amountPath", "noSuchPattern"), setOf("order"), "****")))
        }
        // Of the rule's two pattern names, one has no pattern and the other is a path, so the rule
        // ends up with no text pattern; free text then passes unchanged.
        assertNull(service.getRule("order").pattern)
        val order = JSONObject(service.applyRules("""{"order":{"amount":1050,"currency":"EUR"}}""")).getJSONObject("order")
        // A masked number stays a number: the path match on amount becomes 0, not the "****"
        // string. currency is not on the path and is kept.
        assertEquals(0, order.get("amount"))
        assertEquals("EUR", order.getString("currency"))
        assertEquals("paid 1050 EUR", service.applyRules("paid 1050 EUR"))
    }

    @Test fun aRegexWithAlternativesMasksWholeWordsAndADeepPathMasksEachMatchAlone() {
        val patterns = PiiPatternService().apply {
            addPatterns(mapOf("pet" to RegexPattern("cat|dog", setOf("pet")), "amounts" to JsonPathPattern("$..amount", setOf("pet"))))
        }
        val service = PiiRuleService(patterns).apply {
            addRules(mapOf("pet" to PiiRuleDefinition(setOf("pet", "amounts"), setOf("pet"), "****")))
        }
        // The alternatives match only whole words: "cat" inside "catalog" and "dog" inside
        // "hotdog" remain, and the lone "cat" is masked.
        assertEquals("catalog hotdog ****", service.applyRules("catalog hotdog cat"))
        val json = JSONObject(service.applyRules("""{"a":{"amount":1050},"b":{"amount":20,"note":"dog"}}"""))
        // "$..amount" matches at any depth, and each of the two amounts becomes 0 on its own; the
        // note is masked by the regex.
        assertEquals(0, json.getJSONObject("a").get("amount"))
        assertEquals(0, json.getJSONObject("b").get("amount"))
        assertEquals("****", json.getJSONObject("b").getString("note"))
    }
}
