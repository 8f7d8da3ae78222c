/*
 * Checks how DNAParser.convertToDNAObject turns the fixture DNA JSON into a DNA model. Every test
 * goes through parse, which keeps only the DEFAULT card, adds VISA copying DEFAULT and CB copying
 * VISA, adds a VISA token and a debitCards category, and then applies the test's own edit. valid
 * checks one value against all rules of one card field.
 */
package com.ixleria.sdk

import com.ixleria.sdk.Fixtures.dnaJson
import com.ixleria.sdk.exception.LyraMobException
import com.ixleria.sdk.manager.dna.DNAParser
import com.ixleria.sdk.model.dna.DNA
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DNAParserTest {
    /**
     * Field flags left open on purpose: each use appends its own properties or a closing brace, as
     * the cardHolderMail entry does when it adds validators before closing.
     */
    private val field = """{"required":true,"hidden":false,"sensitive":false,"clearOnError":false"""

    /**
     * JSONObject(source, names) copies only the DEFAULT card, so CB and VISA are the only other
     * cards. edit runs after every put, so a test can remove or replace anything built here, as
     * the refusal cases do.
     */
    private fun parse(edit: JSONObject.() -> Unit = {}): DNA = DNAParser.convertToDNAObject(dnaJson {
        put("cards", JSONObject(getJSONObject("cards"), arrayOf("DEFAULT")).apply {
            put("CB", JSONObject("""{"copyFrom":"cards.VISA","fields":{"securityCode":{"required":false,"minLength":4,"maxLength":4}}}"""))
            put("VISA", JSONObject("""{"copyFrom":"cards.DEFAULT","fields":{"cardHolderMail":$field,"validators":["MAIL"]}}}"""))
        })
        put("tokens", JSONObject("""{"cards":[{"token":"tok-1","brand":"VISA","fields":
            {"pan":{"value":"497010XXXXXX0014"},"expiryDate":{"value":"12/2035"}}}]}"""))
        put("categories", JSONObject("""{"debitCards":{"param":["CB"],"fields":{"cardHolderName":$field}}}}"""))
        edit()
    })

    /**
     * True only when every rule of the field accepts value, and also true for an empty rule list.
     * An unknown brand or field name throws instead of returning false.
     */
    private fun valid(dna: DNA, brand: String, name: String, value: String) =
        dna.cardList.first { it.brand.brandName == brand }.getField(name)!!.rules.all { it.validate(value) }

    @Test fun cardsCopyFieldsAndRulesFromDefaultOrAnotherCard() {
        val dna = parse()
        // Each card comes after the card it copies from, although CB is put into the JSON before
        // VISA.
        assertEquals(listOf("DEFAULT", "VISA", "CB"), dna.cardList.map { it.brand.brandName })
        val visa = dna.cardList[1]
        // DEFAULT's fields come first and VISA's own cardHolderMail is appended after them.
        assertEquals(listOf("expiryDate", "pan", "securityCode", "cardHolderMail"), visa.fieldList.map { it.name })
        assertEquals(visa.fieldList.map { it.name }, dna.cardList[2].fieldList.map { it.name })
        assertTrue(visa.getField("pan")!!.isSensitive)
        assertTrue(valid(dna, "VISA", "pan", "4012000000000016"))
        assertFalse(valid(dna, "VISA", "pan", "4012000000000017"))
        assertFalse(valid(dna, "VISA", "pan", "40120000016"))
        assertFalse(valid(dna, "VISA", "expiryDate", "01/2020"))
        assertTrue(valid(dna, "VISA", "expiryDate", "12/2035"))
        // The MAIL validator reaches CB through VISA, two copy levels from DEFAULT.
        assertFalse(valid(dna, "CB", "cardHolderMail", "not a mail"))
        assertTrue(valid(dna, "CB", "cardHolderMail", "a@b.fr"))
        // CB's change of the inherited security code leaves VISA and DEFAULT alone
        assertTrue(valid(dna, "CB", "securityCode", "1234"))
        assertFalse(valid(dna, "VISA", "securityCode", "1234"))
        assertFalse(valid(dna, "DEFAULT", "securityCode", "1234"))
        // In list order DEFAULT, VISA, CB: only CB turned required off.
        assertEquals(listOf(true, true, false), dna.cardList.map { it.getField("securityCode")!!.isRequired })
    }

    @Test fun tokenValuesAreReadOnlyAndCategoryKeepsItsCardsAndFields() {
        val dna = parse()
        val token = dna.tokenList.single()
        assertEquals("tok-1" to "VISA", token.tokenId to token.card.brand.brandName)
        val pan = token.card.getField("pan")!!
        // The token's pan value becomes the field's default value and makes it read-only.
        assertEquals("497010XXXXXX0014" to true, pan.defaultValue to pan.readOnly)
        assertTrue(token.card.getField("expiryDate")!!.readOnly)
        assertFalse(token.card.getField("securityCode")!!.readOnly)
        assertTrue(token.card.getField("cardHolderMail") != null)
        // The token's card is its own copy: VISA in cardList keeps an editable pan.
        assertFalse(dna.cardList[1].getField("pan")!!.readOnly)
        val category = dna.categoryList.single()
        assertEquals("debitCards", category.name)
        assertEquals(listOf("CB"), category.cardNameList)
        assertEquals(listOf("cardHolderName"), category.fieldList.map { it.name })
    }

    @Test fun missingRequiredPropertyAndOldVersionAreRefused() {
        // fail() throws an AssertionError, which this catch does not take, so a parse that
        // succeeds fails the test.
        fun error(edit: JSONObject.() -> Unit) = try {
            parse(edit); fail(); null
        } catch (e: LyraMobException) { e.errorCode to e.detailErrorCode }
        val invalid = "MOB_003" to "MOB_DETAIL_004"
        assertEquals(invalid, error { remove("currency") })
        assertEquals(invalid, error { getJSONObject("cards").getJSONObject("DEFAULT").getJSONObject("fields").remove("securityCode") })
        assertEquals(invalid, error { getJSONObject("cards").getJSONObject("DEFAULT").getJSONObject("fields").getJSONObject("pan").remove("hidden") })
        // Drops VISA and CB again, although the token and the category still name them.
        assertEquals(invalid, error { put("cards", JSONObject(getJSONObject("cards"), arrayOf("DEFAULT"))) })
        // An extra DEFAULT field is refused even though all four flags are present.
        assertEquals(invalid, error { getJSONObject("cards").getJSONObject("DEFAULT").getJSONObject("fields").put("loyaltyNumber", JSONObject("$field}")) })
        // An older version gets its own error and detail codes, not the invalid-DNA pair.
        assertEquals("MOB_004" to "MOB_DETAIL_006", error { put("version", 2) })
        assertEquals(3, parse { put("version", 3) }.version)
    }
}
