/*
 * Identifies a payment category's application type. Every appId value maps to CARD, even a missing
 * one.
 */
package com.ixleria.sdk.model.enum_

import org.json.JSONObject

enum class AppId {
    CARD,
    ;

    companion object {
        internal fun fromCategoryJsonObject(categoryJsonObject: JSONObject): AppId {
            val appIdValue = categoryJsonObject.opt("appId") as String?
            return when (appIdValue) {
                "card" -> CARD
                else -> CARD
            }
        }
    }
}
