package com.ixleria.sdk.model.dna

/**
 * One choice of a field's values: the key that is sent and the label that is shown.
 */
data class Item(val key: String, val value: String) {
    /**
     * Both properties are immutable Strings, so the shallow copy is independent.
     */
    fun copyItem(): Item = copy()
}
