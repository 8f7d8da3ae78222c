/*
 * Holds one test card's entry data, outcome, brands and properties; only status is mutable.
 */
package com.ixleria.sdk.model.testCard

import com.ixleria.sdk.model.Brand

data class TestCard(
    val pan: String,
    val expiryDate: String,
    val securityCode: String,
    var status: Status,
    val detail: String,
    val brands: List<Brand>,
    val properties: List<String> = ArrayList()
)
