package com.ixleria.sdk.engine.paymentForm.detector

import android.content.Context

import com.ixleria.sdk.model.Brand
import com.ixleria.sdk.model.BrandEnum
import com.ixleria.sdk.model.testCard.TestCardBrand
import com.ixleria.sdk.util.TestCardHolder

/**
 * Detects brands by exact PAN match against test cards loaded from the app assets, filtered by
 * testCardsFilter; the list is read once at construction.
 */
class TestCardsFileBrandDetector(
    context: Context,
    private val supportedBrandList: List<Brand>,
    testCardsFilter: List<String> = ArrayList()
) :
    BrandDetector {

    private val testCardList: List<TestCardBrand>
    val context: Context

    init {
        this.context = context
        val testCards = TestCardHolder.getTestCardFromAssets(context)
        this.testCardList = TestCardHolder.filterTestCardList(testCards, testCardsFilter)
    }

    /**
     * Method to detect a brand thanks to the pan number has return a selection
     * also able to return a list of brand of several brand it's match to one PAN number
     *
     * @param panNumber the pan number on a textField
     * @return List<Brand> the brandList to load
     */
    override fun detect(panNumber: String): List<Brand> {
        val panNumberTrim: String = removeSpaces(panNumber)

        val brandListDetected = getBrand(panNumberTrim)

        // getBrand never returns an empty list, so this fallback only guards against a future
        // change there.
        if (brandListDetected.isEmpty()) {
            return listOf(Brand(BrandEnum.DEFAULT.name))
        }

        return generateListOfDetectedBrands(brandListDetected)
    }

    private fun generateListOfDetectedBrands(brandList: List<Brand>): List<Brand> {
        val detectedBrands = ArrayList<Brand>()
        // With several brands on one PAN, only merchant-supported ones are kept; a single brand is
        // returned even if unsupported.
        if (brandList.size > 1) {
            brandList.forEach {
                if (supportedBrandList.contains(it)) {
                    detectedBrands.add(it)
                }
            }

            //if the detected brand is not managed by merchant
            if (detectedBrands.isEmpty()) {
                // No supported brand matched, so the first detected brand is kept rather than
                // returning an empty list.
                detectedBrands.add(brandList[0])
            }
        } else {
            detectedBrands.add(brandList[0])
        }
        return detectedBrands
    }

    /**
     * Method to return the brand of a specific pan number
     *
     * @param panNumberTrim the pan number on a textField
     * @return List<Brand> the brandList to load
     */
    private fun getBrand(panNumberTrim: String): List<Brand> {
        return try {
            testCardList.forEach {
                // Only exact matches count, so a partial PAN while typing yields the default
                // brand.
                val testCard = it.testCards.find { it.pan == panNumberTrim }
                if (testCard != null) {
                    // The first test card group holding this PAN wins; later groups are not
                    // searched.
                    return (testCard.brands)
                }
            }
            listOf(Brand(BrandEnum.DEFAULT.name))
        } catch (e: NoSuchElementException) {
            listOf(Brand(BrandEnum.DEFAULT.name))
        }
    }

}
