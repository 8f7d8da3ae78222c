package com.ixleria.sdk.util

import android.content.Context
import com.ixleria.sdk.manager.testCard.TestCardParser
import com.ixleria.sdk.model.testCard.TestCard
import com.ixleria.sdk.model.testCard.TestCardBrand
import kotlin.io.readText

/**
 * Utility class to manage loading and caching of test card data from assets.
 *
 * The data is loaded from an asset JSON file, parsed into [TestCardBrand] objects,
 * and cached in memory to avoid redundant parsing.
 */
internal object TestCardHolder {

    private const val TEST_CARDS_FILENAME = "TestCardsFile.json"

    /**
     * Empty doubles as "not loaded yet". An asset that parses to no brands is therefore read and
     * parsed again on every call.
     */
    private var testCardBrands: List<TestCardBrand> = listOf()

    /**
     * Retrieves the list of test card brands from the assets folder.
     *
     * This method loads the test card data from a predefined JSON file on the first call,
     * parses it into a list of [TestCardBrand] instances, and caches it in memory
     * for subsequent access.
     *
     * @param context The [Context] used to access the app's assets.
     * @return A list of [TestCardBrand] objects representing available test cards.
     */
    internal fun getTestCardFromAssets(context: Context): List<TestCardBrand> {
        // Loads the asset only while the cache is empty. After a successful non-empty parse, later
        // calls return the same list without touching the asset.
        if (testCardBrands.isEmpty()) {
            val content = context.assets.open(TEST_CARDS_FILENAME).bufferedReader().use { it.readText() }
            testCardBrands = TestCardParser.convertToTestCardBrandList(content)
        }
        return testCardBrands
    }

    /**
     * Filters the given list of [TestCardBrand] based on the provided card category identifiers.
     *
     * This method returns a new list of [TestCardBrand] objects where only the [TestCard]s whose
     * properties match at least one of the given [testCardsFilter] tokens are included.
     *
     * If a [TestCard] has an empty `properties` list, it is considered unfiltered
     * and is included in the result.
     *
     * @param testCardList The list of [TestCardBrand] to filter.
     * @param testCardsFilter A list of property identifiers to filter by.
     * @return A new list of [TestCardBrand] with filtered [TestCard]s associated with each brand.
     */
    internal fun filterTestCardList(
        testCardList: List<TestCardBrand>,
        testCardsFilter: List<String>
    ): List<TestCardBrand> {

        return ArrayList<TestCardBrand>().apply {
            // Builds new TestCardBrand objects and leaves the input untouched. A brand is kept
            // even when none of its cards survive. Example: with filter ["debit"], cards with
            // properties ["credit","debit"] or [] are kept and ["credit"] is dropped. With an
            // empty filter, only cards whose properties are empty remain.
            testCardList.forEach { testCardBrand ->
                TestCardBrand(testCardBrand.brand).apply { testCards.addAll(testCardBrand.testCards.filter { it.properties.isEmpty() || testCardsFilter.intersect(it.properties).isNotEmpty() }) }.also(this::add)
            }
        }
    }
}
