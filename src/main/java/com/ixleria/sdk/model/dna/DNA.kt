/*
 * Carries the payment parameters as constructor fields, plus internal category, card, brand and
 * token lists that callers fill through the add methods or direct assignment.
 */
package com.ixleria.sdk.model.dna

import com.ixleria.sdk.model.Brand

/**
 * This class contains all necessary information for payment
 */
data class DNA(
    var amount: Long,
    var currency: String,
    var shopName: String,
    var mode: String,
    var version: Int,
    var jSessionId: String,
    var apiRestVersion: String = "V4",
    var orderId: String? = null,
    var brandPriority: List<Brand>? = null,
    var testCards: List<String> = mutableListOf()
) {
    internal var forceToken = false
    internal var categoryList: MutableList<Category> = mutableListOf()
    internal var cardList: MutableList<Card> = mutableListOf()
    internal var brandsForActiveCategory: MutableList<Brand> = mutableListOf()
    internal var tokenList: MutableList<Token> = mutableListOf()

    internal fun addCategory(category: Category) {
        categoryList.add(category)
    }

    internal fun addCard(card: Card) {
        cardList.add(card)
    }

    internal fun copyDna(): DNA {
        // copy() runs the constructor, so body properties restart at their defaults (forceToken
        // false, empty lists); only cardList is then refilled with per-card copies.
        val copyDna = this.copy()
        val formattedCardList = mutableListOf<Card>()
        for (card in cardList) {
            formattedCardList.add(card.copyCard())
        }
        copyDna.cardList = formattedCardList
        return copyDna
    }

    /**
     * Only an exact 0 counts; any other amount, negative included, gives false.
     */
    internal val isRegister: Boolean get() = amount == 0L
}
