package com.ixleria.sdk.engine.paymentForm.detector

import com.ixleria.sdk.model.Brand

/**
 * Maps a PAN to candidate brands.
 */
interface BrandDetector {

    /**
     * This method returns the list of brands corresponding to the given PAN
     * @param panNumber: String corresponding to PAN number to be analysed
     * @return List<Brand> corresponding to the list of brands retrieved
     */
    fun detect(panNumber: String): List<Brand>

    /** Function to clean the PAN, number is retrieved as String
     * @return a new String representing the parameter sent as empty spaces removed */
    fun removeSpaces(value: String) = value.replace("\\s".toRegex(), "")
}
