package com.ixleria.sdk.engine.paymentForm.detector

import android.content.Context
import com.ixleria.sdk.model.Brand

object BrandDetectorFactory {

    /**
     * This method returns the needed BrandDetector according to the given type (enum)
     * @param type: used to know the right BrandDetector to retrieve
     * @param context: Context related to the view
     */
    fun getBrandDetector(type: BrandDetectorType, context: Context, supportedBrandList: List<Brand>, testCardsList: List<String> = ArrayList()): BrandDetector =
        when (type) {
            // The BIN range detector reads its JSON file when it is built, so each call here
            // parses the values again.
            BrandDetectorType.BIN_RANGE -> BinRangeFileBrandDetector(context, supportedBrandList)
            BrandDetectorType.TEST_CARDS -> TestCardsFileBrandDetector(context, supportedBrandList, testCardsList)
        }

    enum class BrandDetectorType {
        /**
         * Used to know that you need a BinRangeFileBrandDetector
         * @see BinRangeFileBrandDetector
         */
        BIN_RANGE,

        /**
         * Used to know that you need a TestCardsFileBrandDetector
         * @see TestCardsFileBrandDetector
         */
        TEST_CARDS
    }
}
