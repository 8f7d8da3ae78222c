/*
 * Turns a JSON payment-form description into a DNA model holding root settings, categories, a
 * DEFAULT card, per-brand cards built by inheritance, and optional saved-card tokens.
 * convertToDNAObject drives every step and calls the private helpers in a fixed order. Brand cards
 * whose copyFrom names DEFAULT get the default fields first, and other brand cards are built in a
 * second pass that copies fields from an already-built card. Fields are made by constructField,
 * given rules by extractValidator, and kept only when their name is in a supported list.
 * Structural errors are reported to ErrorTracker and thrown as LyraMobException, while soft errors
 * are only reported.
 */
package com.ixleria.sdk.manager.dna

import com.ixleria.sdk.engine.paymentForm.rule.LyraExpirationDateRule
import com.ixleria.sdk.engine.paymentForm.rule.LyraLuhnRule
import com.ixleria.sdk.engine.paymentForm.rule.LyraMailRule
import com.ixleria.sdk.engine.paymentForm.rule.LyraMaxLengthRule
import com.ixleria.sdk.engine.paymentForm.rule.LyraMinLengthRule
import com.ixleria.sdk.engine.paymentForm.rule.LyraNonEmptyRule
import com.ixleria.sdk.exception.LyraMobException
import com.ixleria.sdk.manager.dna.DNAParserConstant.REQUIRED_CATEGORY_PROPERTY_LIST
import com.ixleria.sdk.manager.dna.DNAParserConstant.REQUIRED_DEFAULT_FIELD_LIST
import com.ixleria.sdk.manager.dna.DNAParserConstant.REQUIRED_FIELD_PROPERTY_LIST
import com.ixleria.sdk.manager.dna.DNAParserConstant.REQUIRED_ROOT_PROPERTY_LIST
import com.ixleria.sdk.manager.dna.DNAParserConstant.SUPPORTED_CATEGORY_NAMES_LIST
import com.ixleria.sdk.manager.dna.DNAParserConstant.SUPPORTED_DEFAULT_FIELD_LIST
import com.ixleria.sdk.manager.dna.DNAParserConstant.SUPPORTED_FIELD_LIST
import com.ixleria.sdk.manager.dna.DNAParserConstant.VALIDATOR_LIST
import com.ixleria.sdk.model.Brand
import com.ixleria.sdk.model.BrandEnum
import com.ixleria.sdk.model.dna.Card
import com.ixleria.sdk.model.dna.Category
import com.ixleria.sdk.model.dna.DNA
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.model.dna.Item
import com.ixleria.sdk.model.dna.Token
import com.ixleria.sdk.model.enum_.AppId
import com.ixleria.sdk.util.ErrorTracker
import com.ixleria.sdk.util.SdkLogger

import java.util.ArrayList
import java.util.NoSuchElementException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Apart from dna, every helper here is private and is reached only through convertToDNAObject.
 */
object DNAParser {

    /**
     * Lowest accepted root version. checkDnaVersionIsSupported rejects anything below it, so 2
     * fails while 3 and 4 pass.
     */
    const val MINIMUM_DNA_SUPPORTED_VERSION = 3

    /**
     * Set at the start of each convertToDNAObject call and read by isCopyFromExist for its warning
     * text. Reading it before the first parse throws UninitializedPropertyAccessException.
     */
    lateinit var dna: JSONObject

    /**
     * A malformed string makes the JSONObject constructor throw JSONException. Missing required
     * properties, an unsupported version, an invalid card set, or a required unsupported field
     * throw LyraMobException.
     */
    fun convertToDNAObject(jsonString: String): DNA {
        dna = JSONObject(jsonString)
        // This only checks that keys are present. A key that exists with the wrong type still
        // fails later in a getter with JSONException.
        checkAllRequiredPropertiesExist(dna, REQUIRED_ROOT_PROPERTY_LIST)

        // optString returns an empty string for a missing key, so an absent or empty orderId
        // becomes null while jSessionId keeps the empty string. Absent brandPriority or testCards
        // arrays become empty lists.
        val dnaObject = DNA(
            dna.getLong("amount"),
            dna.getString("currency"),
            dna.getString("shopName"),
            dna.getString("mode"),
            dna.getInt("version"),
            dna.optString("jSessionId"),
            "V4",
            if (dna.optString("orderId") == "") null else dna.optString("orderId"),
            extractBrandPriority(dna.optJSONArray("brandPriority")),
            extractTestCards(dna.optJSONArray("testCards"))
        )
        // The version is checked only after the DNA constructor call, so malformed values in the
        // other root getters fail first.
        checkDnaVersionIsSupported(dnaObject.version)

        // getJSONObject throws JSONException when categories is absent or is not an object.
        val categories = dna.getJSONObject("categories")
        for (category in extractCategories(categories))
            dnaObject.addCategory(category)

        val cards = dna.getJSONObject("cards")
        checkDefaultAndOneCardExist(cards)

        // The DEFAULT fields are parsed once and reused as the base for every card that inherits
        // from DEFAULT.
        val defaultFields: JSONObject = cards.getJSONObject("DEFAULT").getJSONObject(
            "fields"
        )
        checkAllRequiredPropertiesExist(defaultFields, REQUIRED_DEFAULT_FIELD_LIST)
        val defaultFieldList =
            extractDefaultFields(defaultFields)
        // The DEFAULT card is added before any brand card, and getReferenceCard relies on this for
        // its fallback lookup.
        val defaultCard = Card(Brand.getBrand(BrandEnum.DEFAULT))
        defaultFieldList.forEach { defaultCard.addField(it) }
        dnaObject.addCard(defaultCard)

        // Holds cards whose copyFrom points somewhere other than DEFAULT. They are built after all
        // DEFAULT-based cards so their parent may already be in dnaObject.
        val cardHeritables: MutableList<String> = ArrayList()

        // A card without copyFrom is only logged and never built. A copyFrom of "cards.X" inherits
        // from DEFAULT only when X equals the DEFAULT brand's name.
        for (cardName in detectNewCardsNames(cards.keys())) {
            val cardObject = cards.getJSONObject(cardName)
            if (isCopyFromExist(cardObject, cardName)) {
                val card = Card(Brand(cardName))
                if (isCardInheritFromDefault(cardObject)) {
                    // Default fields are copied first so the card's own fields entries can
                    // override or extend them by name.
                    defaultFieldList.forEach { card.addField(it) }
                    dnaObject.addCard(
                        parseAndMergeOthersFields(
                            cardObject.optJSONObject("fields"),
                            card
                        )
                    )
                } else {
                    cardHeritables.add(cardName)
                }
            }
        }

        // Deferred cards are handled in the order they were deferred. A card whose parent is
        // another deferred card that is not yet added gets DEFAULT fields through
        // getReferenceCard's fallback.
        for (heritableCardName in cardHeritables) {
            val heritableCardObject = cards.getJSONObject(heritableCardName)
            val heritableCard = Card(Brand(heritableCardName))
            if (isCopyFromExist(heritableCardObject, heritableCardName)) {
                val referenceCard = getReferenceCard(
                    dnaObject,
                    getCopyFromName(heritableCardObject)
                )
                // Parent fields are copied before the card's own fields are merged over them.
                referenceCard.fieldList.forEach { heritableCard.addField(it) }
                dnaObject.addCard(
                    parseAndMergeOthersFields(
                        heritableCardObject.optJSONObject("fields"),
                        heritableCard
                    )
                )
            }
        }
        // "tokens" key is OPTIONAL
        try {
            if (dna.has("tokens")) {
                val cardTokens = dna.getJSONObject("tokens")
                if (cardTokens.has("forced")) {
                    // getBoolean throws JSONException on a non-boolean value. The catch below
                    // turns that into a report and leaves tokenList unassigned.
                    dnaObject.forceToken = cardTokens.getBoolean("forced")
                }
                dnaObject.tokenList = extractTokenList(cardTokens, dnaObject)
            }
        } catch (exception: JSONException) {
            // Token problems never abort parsing. The DNA is returned with whatever token state
            // was set before the failure.
            sendErrorTrackerMessage("Error on tokens parsing")
        }

        return dnaObject
    }

    /**
     * A missing array yields an empty list. A non-string element throws ClassCastException from
     * the cast.
     */
    private fun extractBrandPriority(brandPriorityJsonArray: JSONArray?): List<Brand> {
        val brandPriority: MutableList<Brand> = ArrayList()
        if (brandPriorityJsonArray != null) {
            val length = brandPriorityJsonArray.length()
            for (i in 0 until length) {
                brandPriority.add(Brand(brandPriorityJsonArray[i] as String))
            }
        }
        return brandPriority
    }

    /**
     * Same shape as extractBrandPriority: null gives an empty list, and each element must be a
     * string.
     */
    private fun extractTestCards(testCardsJsonArray: JSONArray?): List<String> {
        val testCards: MutableList<String> = ArrayList()
        if (testCardsJsonArray != null) {
            val length = testCardsJsonArray.length()
            for (i in 0 until length) {
                testCards.add(testCardsJsonArray[i] as String)
            }
        }
        return testCards
    }

    /**
     * True only when copyFrom, with "cards." removed, equals the DEFAULT brand's name. getString
     * throws if copyFrom is absent, so callers test isCopyFromExist first.
     */
    private fun isCardInheritFromDefault(cardJsonObject: JSONObject): Boolean {
        return getCopyFromName(cardJsonObject) == Brand.getBrand(BrandEnum.DEFAULT).brandName
    }

    private fun getCopyFromName(cardJsonObject: JSONObject): String {
        // replace strips every occurrence of "cards.", not only a leading one.
        return cardJsonObject.getString("copyFrom").replace("cards.", "")
    }

    /**
     * Skips DEFAULT, which is built separately, and throws LyraMobException on an empty key. Names
     * keep the order the key iterator yields.
     */
    private fun detectNewCardsNames(keys: Iterator<String>): List<String> {
        val cardBrandNames: MutableList<String> = ArrayList()
        while (keys.hasNext()) {
            val cardName = keys.next()

            when {
                cardName == "" -> {
                    sendToErrorTrackerMessageAndThrowException("Card name empty is not valid")
                }
                cardName != "DEFAULT" -> {
                    cardBrandNames.add(cardName)
                }
            }
        }
        return cardBrandNames
    }

    /**
     * Finds an already-added card by brand name. When none matches, first throws
     * NoSuchElementException, and the DEFAULT card is returned instead with a warning.
     */
    private fun getReferenceCard(
        dna: DNA,
        referenceCardName: String
    ): Card {
        try {
            return dna.cardList.first {
                referenceCardName == it.brand.brandName
            }
        } catch (e: NoSuchElementException) {
            SdkLogger.warning(
                "Card is not heritable because referenceCardName '$referenceCardName' doesn't exist in parsed cards. " +
                        "Getting DEFAULT as parent card"
            )
            // This lookup needs the DEFAULT card to be in dna.cardList, which convertToDNAObject
            // ensures before any reference lookup.
            return dna.cardList.first { BrandEnum.DEFAULT.name == it.brand.brandName }
        } catch (e: IllegalArgumentException) {
            SdkLogger.warning(
                "Card is not heritable because referenceCardName '$referenceCardName' doesn't exist in parsed cards"
            )
            throw LyraMobException(
                LyraMobException.ErrorType.INVALID_FORMTOKEN,
                LyraMobException.DetailErrorType.INVALID_JSON
            )
        }
    }

    /**
     * Returns false when copyFrom is absent and logs a warning that embeds the whole parsed root
     * JSON.
     */
    private fun isCopyFromExist(
        jsonObject: JSONObject,
        cardName: String
    ): Boolean {
        if (!jsonObject.has("copyFrom")) {
            SdkLogger.warning("Property COPY_FROM doesn't exist for $cardName. DNA = $dna")
            return false
        }
        return true
    }

    /**
     * A missing flag becomes false through optBoolean and a missing string becomes empty. The JSON
     * name property goes to the Field constructor, while the map key becomes field.name.
     */
    private fun constructField(
        fieldChild: JSONObject,
        currentFieldName: String
    ): Field {
        val isHidden = fieldChild.optBoolean("hidden")
        val isClearOnError = fieldChild.optBoolean("clearOnError")
        val isSensitive = fieldChild.optBoolean("sensitive")
        val fieldTypeJsonValue = fieldChild.optString("name")
        val field = Field(isHidden, isClearOnError, isSensitive, fieldTypeJsonValue)
        field.name = currentFieldName
        val defaultValue = fieldChild.optString("value")
        field.defaultValue = defaultValue
        // values maps each key to a label. Each pair becomes an Item, in the order the JSON object
        // yields its keys.
        val jsonValues = fieldChild.optJSONObject("values")
        if (jsonValues != null) {
            for (fieldValueKey in jsonValues.keys()) {
                val fieldValueLabel = jsonValues.getString(fieldValueKey)
                field.addValue(Item(fieldValueKey, fieldValueLabel))
            }
        }

        // String.toBoolean is true only for "true" ignoring case. "TRUE" checks the field, while
        // "1" or an empty value leaves it unchecked.
        if (field.type == Field.Type.BOOLEAN) {
            field.isChecked = defaultValue.toBoolean()
        }
        return field
    }

    /**
     * Keys are sorted alphabetically so the field order does not depend on JSON key order. For
     * example, pan, cardHolderName and expiryDate come out as cardHolderName, expiryDate, pan.
     */
    private fun extractDefaultFields(jsonObject: JSONObject): List<Field> {
        val defaultFieldList: MutableList<Field> = ArrayList()
        for (currentFieldName in jsonObject.keys().asSequence().toList().sortedBy { it }) {
            val currentFieldAttributes = jsonObject.getJSONObject(currentFieldName)
            // Every default field must carry the required field properties. Brand-card fields are
            // checked only when they are new and explicitly required and visible.
            checkAllRequiredPropertiesExist(currentFieldAttributes, REQUIRED_FIELD_PROPERTY_LIST)
            val currentField = constructField(currentFieldAttributes, currentFieldName)
            // Rules first, so an unsupported field marked required aborts parsing.
            extractValidator(currentField, currentFieldAttributes)
            // An unsupported optional field is reported and dropped, while an unsupported required
            // one throws.
            if (isFieldSdkSupported(currentField, SUPPORTED_DEFAULT_FIELD_LIST)) {
                defaultFieldList.add(currentField)
            }
        }
        return defaultFieldList
    }

    private fun checkDefaultAndOneCardExist(jsonObject: JSONObject) {
        // {"DEFAULT":{}} fails because its length is 1, and {"VISA":{},"AMEX":{}} fails because
        // DEFAULT is missing.
        if (!jsonObject.has("DEFAULT") || jsonObject.length() < 2) {
            sendToErrorTrackerMessageAndThrowException("Cards must contain at least DEFAULT and another card definition")
        }
    }

    private fun checkFieldNameIsSupported(
        fieldName: String,
        fieldList: List<String>
    ): Boolean {
        if (!fieldList.contains(fieldName)) {
            // "categories" is not reported as an unrecognized property
            if ("categories" != fieldName) {
                sendErrorTrackerMessage("Property name '$fieldName' not recognized. Property value attempt is $fieldList")
            }
            return false
        }
        return true
    }

    /**
     * Throws at the first missing key. Presence is tested with has, so a key holding JSON null
     * still counts as present.
     */
    private fun checkAllRequiredPropertiesExist(
        fieldAttributes: JSONObject,
        requiredFieldList: List<String>
    ) {
        requiredFieldList.forEach {
            if (!fieldAttributes.has(it)) sendToErrorTrackerMessageAndThrowException("Required property $it not exists in $fieldAttributes")
        }
    }

    private fun sendErrorTrackerMessage(errorMessage: String) {
        ErrorTracker.send(DNAParser::class.java, errorMessage)
    }

    /**
     * Never returns normally: it always throws after reporting, so call sites use it as a
     * statement.
     */
    private fun sendToErrorTrackerMessageAndThrowException(errorMessage: String) : Throwable {
        sendErrorTrackerMessage(errorMessage)
        throw LyraMobException(
            LyraMobException.ErrorType.INVALID_FORMTOKEN,
            LyraMobException.DetailErrorType.INVALID_JSON
        )
    }

    private fun checkDnaVersionIsSupported(version: Int) {
        if (MINIMUM_DNA_SUPPORTED_VERSION > version) {
            sendErrorTrackerMessage("Invalid DNA version. $version must be greater than or equal to $MINIMUM_DNA_SUPPORTED_VERSION")
            throw LyraMobException(
                LyraMobException.ErrorType.INVALID_FORMTOKEN_VERSION,
                LyraMobException.DetailErrorType.INVALID_FORMTOKEN_VERSION
            )
        }
    }

    /**
     * Merges one fields object onto a card that already holds inherited fields. Existing fields
     * are updated in place and new ones are built with constructField. isConstantMode, used for
     * tokens, marks any field given a value as read-only.
     */
    private fun parseAndMergeOthersFields(
        fieldsJSONObject: JSONObject?,
        cardObject: Card,
        isConstantMode: Boolean = false
    ): Card {
        if (fieldsJSONObject != null) {
            // Sorted for the same reason as in extractDefaultFields, so merge order is stable.
            for (currentFieldName in fieldsJSONObject.keys().asSequence().toList().sortedBy { it }) {
                val currentField = fieldsJSONObject.getJSONObject(currentFieldName)
                var field = cardObject.getField(currentFieldName)
                if (field == null) {
                    // Compares string forms. {"required":true,"hidden":false} runs the check, but
                    // a new field with hidden absent gives an empty string and skips it.
                    if (currentField.optString("required") == "true" && currentField.optString("hidden") == "false")
                        checkAllRequiredPropertiesExist(currentField, REQUIRED_FIELD_PROPERTY_LIST)
                    field = constructField(currentField, currentFieldName)
                }
                // Rules from this JSON are added on top of any rules the inherited field already
                // carries.
                extractValidator(field, currentField)
                // Only flags present here overwrite inherited ones.
                mergeRequiredProperties(field, currentField)
                if (currentField.has("value")) {
                    field.defaultValue = currentField.getString("value")
                    if (isConstantMode) field.readOnly = true
                }
                if (currentField.has("values")) {
                    // A values object replaces the inherited list as a whole rather than merging
                    // item by item.
                    field.values.clear()
                    val fieldValuesJSONObject = currentField.getJSONObject("values")
                    for (fieldValueKey in fieldValuesJSONObject.keys()) {
                        field.values.add(
                            Item(
                                fieldValueKey,
                                fieldValuesJSONObject.getString(fieldValueKey)
                            )
                        )
                    }
                }
                if (isFieldSdkSupported(field, SUPPORTED_FIELD_LIST)) cardObject.addField(
                    field
                )
            }
        }
        return cardObject
    }

    /**
     * An absent flag keeps its inherited value. getBoolean throws JSONException on a non-boolean
     * value.
     */
    private fun mergeRequiredProperties(currentField: Field, fieldProperties: JSONObject) {
        if (fieldProperties.has("clearOnError"))
            currentField.isClearOnError = fieldProperties.getBoolean("clearOnError")
        if (fieldProperties.has("sensitive"))
            currentField.isSensitive = fieldProperties.getBoolean("sensitive")
        if (fieldProperties.has("hidden"))
            currentField.isHidden = fieldProperties.getBoolean("hidden")
    }

    /**
     * Returns false for a field not in fieldNameList. The field is reported and, if required,
     * aborts parsing.
     */
    private fun isFieldSdkSupported(currentField: Field, fieldNameList: List<String>): Boolean {

        if (!checkFieldNameIsSupported(currentField.name, fieldNameList)) {
            if (currentField.isRequired){
                sendToErrorTrackerMessageAndThrowException("Field ${currentField.name} is required and is not supported by the SDK")
            } else {
                sendErrorTrackerMessage("Field ${currentField.name} is not required but is not supported by the SDK")
            }
            return false
        }
        return true
    }

    /**
     * Each present length key adds one rule. required false calls setNotRequired, while an absent
     * required leaves the requirement untouched.
     */
    private fun extractValidator(field: Field, fieldAttribute: JSONObject) {
        if (fieldAttribute.has("minLength")) {
            field.addRule(
                LyraMinLengthRule(
                    fieldAttribute.getInt(
                        "minLength"
                    )
                )
            )
        }
        if (fieldAttribute.has("maxLength")) {
            field.addRule(
                LyraMaxLengthRule(
                    fieldAttribute.getInt(
                        "maxLength"
                    )
                )
            )
        }
        if (fieldAttribute.has("required")) {
            if (fieldAttribute.getBoolean("required")) {
                field.addRule(LyraNonEmptyRule())
            } else {
                field.setNotRequired()
            }
        }
        // Expiry-date fields get the date rule whether or not the JSON lists it.
        if (field.type == Field.Type.EXPIRY_DATE) {
            field.addRule(LyraExpirationDateRule())
        }
        if (fieldAttribute.has("validators")) {
            val jsonArrayValidators = fieldAttribute.getJSONArray("validators")
            // Names in VALIDATOR_LIST other than LUHN and MAIL are accepted but add no rule. Any
            // other name throws, even after earlier rules were added to the field.
            for (i in 0 until jsonArrayValidators.length()) {
                val validatorName = jsonArrayValidators.getString(i)
                if ("LUHN" == validatorName) field.addRule(
                    LyraLuhnRule()
                )
                if ("MAIL" == validatorName) field.addRule(
                    LyraMailRule()
                )
                if (!VALIDATOR_LIST.contains(validatorName))
                    sendToErrorTrackerMessageAndThrowException("Validator $validatorName doesn't exist")
            }
        }
    }

    /**
     * An unrecognized category name is reported yet still parsed and kept. A category missing a
     * required property throws.
     */
    private fun extractCategories(categoriesJSONObject: JSONObject): List<Category> {
        val categoriesList: MutableList<Category> = ArrayList()
        val categoryNames = categoriesJSONObject.keys()
        while (categoryNames.hasNext()) {
            val categoryName = categoryNames.next()
            if (!SUPPORTED_CATEGORY_NAMES_LIST.contains(categoryName)) {
                // only Emit report
                sendErrorTrackerMessage("Category name $categoryName not recognized ")
            }
            val categoryJsonObject = categoriesJSONObject.getJSONObject(categoryName)
            checkRequiredCategoriesPropsExist(categoryJsonObject, REQUIRED_CATEGORY_PROPERTY_LIST)
            categoriesList.add(constructCategory(categoryName, categoryJsonObject))
        }
        return categoriesList
    }

    private fun constructCategory(
        categoryName: String,
        categoryJsonObject: JSONObject
    ): Category {
        val appId = AppId.fromCategoryJsonObject(categoryJsonObject)
        val category = Category(categoryName, appId)
        // extract cards
        if (categoryJsonObject.opt("param") != null) {
            // param is cast to JSONArray and each element to String, so any other type throws
            // ClassCastException.
            val listCategoriesCard = categoryJsonObject["param"] as JSONArray
            for (i in 0 until listCategoriesCard.length()) {
                category.addCard(listCategoriesCard[i] as String)
            }
        }
        // extract fields
        val fields = categoryJsonObject.optJSONObject("fields")
        if (fields != null) {
            // Category fields are not sorted and get no validators. They are filtered against the
            // default-field list.
            for (fieldName in fields.keys()) {
                val currentFields = fields[fieldName] as JSONObject
                val currentField = constructField(currentFields, fieldName)
                if (isFieldSdkSupported(currentField, SUPPORTED_DEFAULT_FIELD_LIST)) {
                    category.addField(currentField)
                }
            }
        }
        return category
    }

    private fun checkRequiredCategoriesPropsExist(
        categoryJSONObject: JSONObject,
        categoryList: List<String>
    ) {
        categoryList.forEach {
            if (!categoryJSONObject.has(it)) sendToErrorTrackerMessageAndThrowException("Required property $it not exists in $categoryJSONObject ")
        }
    }

    /**
     * A missing cards array is only reported and yields an empty list. Each token is parsed in its
     * own try, so a bad one is reported and skipped while the rest are kept.
     */
    private fun extractTokenList(tokensJSONObject: JSONObject, dna: DNA): MutableList<Token> {
        val tokenList: MutableList<Token> = ArrayList()
        val tokens = tokensJSONObject.optJSONArray("cards")
        if (tokens == null) {
            sendErrorTrackerMessage("Card key not founded in json token dictionary")
        } else {
            val length = tokens.length()
            for (i in 0 until length) {
                // This sits outside the try, so a non-object entry throws JSONException up to
                // convertToDNAObject.
                val cardJSONObject = tokens.getJSONObject(i)
                try {
                    constructCardToken(cardJSONObject, dna)?.let { tokenList.add(it) }
                } catch (error: Throwable) {
                    sendErrorTrackerMessage("Error on token parsing")
                }
            }
        }
        return tokenList
    }

    /**
     * Returns null for a token whose brand equals DEFAULT, and extractTokenList drops it.
     */
    private fun constructCardToken(tokenJsonObject: JSONObject, dna: DNA): Token? {
        val tokenValue = tokenJsonObject.getString("token")
        // optJSONObject gives null when fields is missing. The next line then throws
        // NullPointerException, which extractTokenList catches.
        val tokenFields = tokenJsonObject.optJSONObject("fields")
        // pan and expiryDate values must be present
        tokenFields.getJSONObject("pan").getString("value")
        // The returned strings are discarded; these getters only serve to throw when a value is
        // absent.
        tokenFields.getJSONObject("expiryDate").getString("value")
        val tokenBrandName = tokenJsonObject.getString("brand")
        // unknown brands inherit their fields from the DEFAULT card
        val referenceCardName = if (dna.cardList.firstOrNull { it.brand.brandName == tokenBrandName } == null) {
            Brand.getBrand(BrandEnum.DEFAULT).brandName
        } else {
            tokenBrandName
        }
        val tokenBrand = Brand(tokenBrandName)
        if (tokenBrand == Brand.getBrand(BrandEnum.DEFAULT)) {
            return null
        }
        val tokenCard = Card(tokenBrand)
        // Copies fields from the brand's card, or from DEFAULT's for an unknown brand. It then
        // merges the token's own fields in constant mode, so each supplied value becomes
        // read-only.
        getReferenceCard(dna, referenceCardName).fieldList.forEach { tokenCard.addField(it) }
        val mergedCard = parseAndMergeOthersFields(tokenFields, tokenCard, true)
        return Token(tokenValue, mergedCard)
    }
}
