package com.ixleria.sdk.model.dna

import com.ixleria.sdk.model.enum_.AppId

/**
 * A payment-method category: the brand names of its cards and the fields that it sets on them.
 */
class Category(val name: String, val appId: AppId) {
    internal val cardNameList: MutableList<String> = mutableListOf()
    internal val fieldList: MutableList<Field> = mutableListOf()

    fun addCard(cardName: String) {
        // Duplicate names are kept.
        cardNameList.add(cardName)
    }

    fun addField(field: Field) {
        // Stored as given, uncopied; a Card that adds it takes its own copy.
        fieldList.add(field)
    }
}
