/*
 * Wraps a raw brand name and resolves it to a BrandEnum on demand, falling back to DEFAULT with a
 * logged warning when the name matches no constant. The companion holds a fixed map from reference
 * brands to their variants, which getReferenceBrand uses to fold a variant back to its parent,
 * while getBrand builds an instance from an enum's name. brandEnum and drawableId hold no state of
 * their own and are resolved again through fromName on each read.
 */
package com.ixleria.sdk.model

import com.ixleria.sdk.util.SdkLogger

class Brand(val brandName: String) {
    companion object {
        /**
         * Keys are the reference brands; a brand found in no value list, the keys themselves
         * included, is its own reference.
         */
        private val associatedBrands = hashMapOf(
            BrandEnum.VISA to listOf(
                BrandEnum.VISA_DEBIT,
                BrandEnum.VISA_ELECTRON,
                BrandEnum.VPAY,
                BrandEnum.VISA_BBVA,
                BrandEnum.VISA_CHACO,
                BrandEnum.VISA_CIUDAD,
                BrandEnum.VISA_COLUMBIA,
                BrandEnum.VISA_COMAFI,
                BrandEnum.VISA_CORDOBESA,
                BrandEnum.VISA_CORRIENTES,
                BrandEnum.VISA_CREDICOOP,
                BrandEnum.VISA_FORMOSA,
                BrandEnum.VISA_GALICIA,
                BrandEnum.VISA_HIPOTECARIO,
                BrandEnum.VISA_HSBC,
                BrandEnum.VISA_ICBC,
                BrandEnum.VISA_INDUSTRIAL,
                BrandEnum.VISA_ITAU,
                BrandEnum.VISA_MACRO,
                BrandEnum.VISA_NACION,
                BrandEnum.VISA_NEUQUEN,
                BrandEnum.VISA_PATAGONIA,
                BrandEnum.VISA_PROVINCIA,
                BrandEnum.VISA_SANTANDER
            ),
            BrandEnum.MASTERCARD to listOf(
                BrandEnum.MAESTRO,
                BrandEnum.MASTERCARD_DEBIT,
                BrandEnum.MC_BBVA,
                BrandEnum.MC_CENCOSUD,
                BrandEnum.MC_CITYBANK,
                BrandEnum.MC_COLUMBIA,
                BrandEnum.MC_COMAFI,
                BrandEnum.MC_CORDOBA,
                BrandEnum.MC_FALABELLA,
                BrandEnum.MC_GALICIA,
                BrandEnum.MC_HSBC,
                BrandEnum.MC_ICBC,
                BrandEnum.MC_ITAU,
                BrandEnum.MC_MACRO,
                BrandEnum.MC_NACION,
                BrandEnum.MC_PATAGONIA,
                BrandEnum.MC_SANTANDER
            ),
            BrandEnum.AMEX to listOf(
                BrandEnum.AMEX_BANSUD,
                BrandEnum.AMEX_GALICIA,
                BrandEnum.AMEX_HSBC,
                BrandEnum.AMEX_NARANJA,
                BrandEnum.AMEX_PATAGONIA,
                BrandEnum.AMEX_SANTANDER
            ),
            BrandEnum.EDENRED_CO to listOf(
                BrandEnum.EDENRED_CO_TR,
                BrandEnum.EDENRED_CO_GIFT,
                BrandEnum.EDENRED_CO_GAS,
                BrandEnum.EDENRED_CO_DON
            )
        )

        fun getReferenceBrand(brand: BrandEnum): BrandEnum {
            // Lists are scanned in HashMap key order, so a brand listed under two keys would
            // resolve to whichever key is met first; e.g. MAESTRO returns MASTERCARD, while VISA
            // is in no list and returns VISA.
            for (key in associatedBrands.keys) {
                if (associatedBrands[key]!!.contains(brand))
                    return key
            }
            return brand
        }

        fun getBrand(brandEnum: BrandEnum): Brand {
            return Brand(brandEnum.name)
        }

        fun fromName(name: String): BrandEnum {
            return try {
                // valueOf matches exact, case-sensitive constant names, so "visa" yields DEFAULT
                // plus a warning.
                BrandEnum.valueOf(name)
            } catch (e: IllegalArgumentException) {
                SdkLogger.warning("Brand not recognized by SDK: $name")
                BrandEnum.DEFAULT
            }
        }
    }

    /**
     * Recomputed on every read, so an unknown name logs its warning on each access, including
     * reads through drawableId.
     */
    val brandEnum: BrandEnum
        get() = fromName(brandName)

    val drawableId: Int
        get() = brandEnum.drawableId

    /**
     * Equality and hashCode depend only on brandName.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is Brand) brandName == other.brandName else super.equals(other)
    }

    override fun hashCode(): Int = brandName.hashCode()
}
