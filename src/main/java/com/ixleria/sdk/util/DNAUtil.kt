package com.ixleria.sdk.util

import com.ixleria.sdk.engine.paymentForm.rule.core.BaseRule
import com.ixleria.sdk.model.Brand
import com.ixleria.sdk.model.BrandEnum
import com.ixleria.sdk.model.dna.DNA

object DNAUtil {

    /**
     * The brands of the DNA's cards (DEFAULT included).
     */
    fun getBrandNameList(dna: DNA): List<Brand> {
        return dna.cardList.map { it.brand }
    }

    /**
     * Copies of the rules of a field on the card of a brand, or of the DEFAULT card when the brand
     * has none; empty when the field is not there. Copies, because a renderer adopts and extends the
     * list it is given.
     */
    fun getRules(dna: DNA, brand: Brand, fieldName: String): MutableList<BaseRule> {
        // Matched by brand name, not by Brand identity.
        val card = dna.cardList.firstOrNull { it.brand.brandName == brand.brandName }
            ?: dna.cardList.firstOrNull { it.brand.brandName == BrandEnum.DEFAULT.name }
        return card?.getField(fieldName)?.rules?.map { it.copyRule() }?.toMutableList() ?: mutableListOf()
    }
}
