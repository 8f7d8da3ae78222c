package com.ixleria.sdk.manager.testCard

import com.ixleria.sdk.model.Brand
import com.ixleria.sdk.model.testCard.Status
import com.ixleria.sdk.model.testCard.TestCard
import com.ixleria.sdk.model.testCard.TestCardBrand
import org.json.JSONArray
import org.json.JSONObject

internal object TestCardParser {

    /**
     * Converts a JSON string into a list of TestCardBrand objects.
     *
     * @param jsonString The JSON string containing test card data.
     * @return A list of TestCardBrand objects parsed from the JSON.
     */
    fun convertToTestCardBrandList(jsonString: String): List<TestCardBrand> =
        try {
            // Any RuntimeException thrown while parsing, including JSONException from a missing
            // required key or a ClassCastException from a non-string array entry, makes the whole
            // result an empty list rather than a partial one.
            val brandCards: MutableList<TestCardBrand> = mutableListOf()

            val jsonObject = JSONObject(jsonString)

            val cardsTypesArray = jsonObject.getJSONArray("cards")
            for (i in 0 until cardsTypesArray.length()) {
                val cardTypeObj = cardsTypesArray.getJSONObject(i)
                val brandName = cardTypeObj.getString("brand")
                val brand = Brand(brandName)
                val cardBrand = TestCardBrand(brand)

                val cardsArray = cardTypeObj.getJSONArray("cards")
                for (j in 0 until cardsArray.length()) {
                    val cardObj = cardsArray.getJSONObject(j)

                    val pan = cardObj.getString("pan")
                    // The expiry date and security code are optional; when a key is absent,
                    // optString yields an empty string instead of throwing.
                    val expiryDate = cardObj.optString("expiryDate")
                    val securityCode = cardObj.optString("securityCode")
                    val statusName = cardObj.getString("status")
                    val status = Status.fromName(statusName)
                    val detail = cardObj.getString("detail")
                    // A missing "brands" or "properties" array gives an empty list, but an array
                    // that is present must hold only strings.
                    val brands = extractBrands(cardObj.optJSONArray("brands"))
                    val properties = extractProperties(cardObj.optJSONArray("properties"))

                    val testCard = TestCard(
                        pan,
                        expiryDate,
                        securityCode,
                        status,
                        detail,
                        brands,
                        properties
                    )

                    // The status is read a second time and assigned again after construction, so
                    // testCard.status ends up with the same value that was passed to the
                    // constructor.
                    testCard.status = Status.fromName(cardObj.getString("status"))

                    cardBrand.testCards.add(testCard)
                }
                // A brand entry is still added when its "cards" array is empty, so a brand can
                // appear with no test cards.
                brandCards.add(cardBrand)
            }
            brandCards.toList()
        } catch (exception: RuntimeException) {
            emptyList()
        }

    /**
     * Extracts a list of Brand from a JSONArray.
     *
     * @param jsonArray The JSONArray containing brand names.
     * @return A list of Brand objects.
     */
    private fun extractBrands(jsonArray: JSONArray?): List<Brand> {
        val brands: MutableList<Brand> = mutableListOf()
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                // A non-string element throws ClassCastException, which the caller turns into an
                // empty result.
                val brandName = jsonArray.get(i) as String
                val brand = Brand(brandName)
                brands.add(brand)
            }
        }
        return brands
    }

    /**
     * Extract a list of String from a JSONArray retrieved from JSONObject
     *
     * @return A[List] of [String]
     */
    private fun extractProperties(jsonArray: JSONArray?): List<String> {
        val parsedProperties = mutableListOf<String>()
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                parsedProperties.add(jsonArray.get(i) as String)
            }
        }
        return parsedProperties
    }
}
