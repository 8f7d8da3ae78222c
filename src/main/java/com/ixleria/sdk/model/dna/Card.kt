package com.ixleria.sdk.model.dna

import com.ixleria.sdk.model.Brand

/**
 * The fields of the form for one brand. Each card owns its Field objects: a field coming from
 * elsewhere is copied, and a field replaces the one of the same name.
 */
class Card(val brand: Brand) {
    private val fields: MutableList<Field> = mutableListOf()

    val fieldList: List<Field>
        get() = fields

    fun addField(field: Field) {
        // A field already held by identity is kept as is; re-adding it does not copy it again.
        val ownField = if (fields.any { it === field }) field else field.copyField()
        val index = fields.indexOfFirst { it.name == field.name }
        // A replaced field keeps its position in the list.
        if (index >= 0) fields[index] = ownField else fields.add(ownField)
    }

    fun getField(name: String): Field? = fields.firstOrNull { it.name == name }

    fun copyCard(): Card {
        val result = Card(brand)
        // Copied straight into the list; names are already unique through addField.
        fields.forEach { result.fields.add(it.copyField()) }
        return result
    }
}
