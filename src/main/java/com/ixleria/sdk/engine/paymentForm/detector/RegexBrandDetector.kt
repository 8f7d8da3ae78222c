/*
 * Picks a single card brand from the PAN's leading digits. Whitespace is stripped first, then the
 * patterns are tried in a fixed order and the first one that matches the whole string wins. The
 * result is always a one-element list, with DEFAULT when nothing matches, for example for an empty
 * PAN. Every pattern ends in .*, so a few typed digits are enough to decide the brand.
 */
package com.ixleria.sdk.engine.paymentForm.detector

import com.ixleria.sdk.model.Brand
import com.ixleria.sdk.model.BrandEnum

object RegexBrandDetector : BrandDetector {

    /**
     * Every PAN starting with 4 also matches VISA, so this pattern must be tested first: 4917
     * gives VISA_ELECTRON, while 4111 gives VISA.
     */
    private val REGEX_VISA_ELECTRON = Regex("^(4913|4917|4026|417500|4508|4844).*")
    private val REGEX_CB = Regex("^4.+$")
    private val REGEX_VISA = Regex("^4.*")
    private val REGEX_AMEX = Regex("^3[47].*")
    /**
     * Tested before MAESTRO, whose 67 prefix also covers 6703.
     */
    private val REGEX_BANCONTACT = Regex("^6703.*")
    /**
     * A PAN starting with 6220 matches here before DISCOVER is tried. Prefixes starting with 5075
     * are not covered, so they reach the voucher patterns further down.
     */
    private val REGEX_MAESTRO = Regex("^(5000|5018|502|503|506|56|58|6304|639|6220|67).*")
    private val REGEX_DINERS = Regex("^(30[6-9]|36|38).*")
    private val REGEX_DINERS_BLANCHE = Regex("^30[0-5].*")
    private val REGEX_DISCOVER = Regex("^(6011|622(12[6-9]|1[3-9][0-9]|[2-8][0-9]{2}|9[0-1][0-9]|92[0-5]|64[4-9])|65).*")
    private val REGEX_MASTERCARD = Regex("^(51|52|53|54|55|59|22|23|24|25|26|27).*")
    private val REGEX_JCB = Regex("^35.*")
    private val REGEX_APETIZ = Regex("^507596.*")
    private val REGEX_EDENRED = Regex("^507598.*")
    private val REGEX_CHQ_DEJ = Regex("^507599.*")
    private val REGEX_SODEXO = Regex("^507597.*")

    override fun detect(panNumber: String): List<Brand> {
        val pan = removeSpaces(panNumber)

        return when {
            REGEX_VISA_ELECTRON.matches(pan) -> listOf(Brand.getBrand(BrandEnum.VISA_ELECTRON))
            REGEX_VISA.matches(pan) -> listOf(Brand.getBrand(BrandEnum.VISA))
            REGEX_AMEX.matches(pan) -> listOf(Brand.getBrand(BrandEnum.AMEX))
            REGEX_BANCONTACT.matches(pan) -> listOf(Brand.getBrand(BrandEnum.BANCONTACT))
            REGEX_MAESTRO.matches(pan) -> listOf(Brand.getBrand(BrandEnum.MAESTRO))
            REGEX_DINERS.matches(pan) -> listOf(Brand.getBrand(BrandEnum.DINERS))
            REGEX_DINERS_BLANCHE.matches(pan) -> listOf(Brand.getBrand(BrandEnum.DINERS_BLANCHE))
            REGEX_DISCOVER.matches(pan) -> listOf(Brand.getBrand(BrandEnum.DISCOVER))
            REGEX_MASTERCARD.matches(pan) -> listOf(Brand.getBrand(BrandEnum.MASTERCARD))
            REGEX_JCB.matches(pan) -> listOf(Brand.getBrand(BrandEnum.JCB))
            REGEX_APETIZ.matches(pan) -> listOf(Brand.getBrand(BrandEnum.APETIZ))
            REGEX_EDENRED.matches(pan) -> listOf(Brand.getBrand(BrandEnum.EDENRED))
            REGEX_CHQ_DEJ.matches(pan) -> listOf(Brand.getBrand(BrandEnum.CHQ_DEJ))
            REGEX_SODEXO.matches(pan) -> listOf(Brand.getBrand(BrandEnum.SODEXO))
            else -> listOf(Brand.getBrand(BrandEnum.DEFAULT))
        }
    }
}
