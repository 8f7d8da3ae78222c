/*
 * Maps a configured API server name to the Platform it belongs to. The lookup is an exact string
 * match on the map keys, so a different case or an extra trailing slash makes the name unknown.
 */
package com.ixleria.sdk.model.enum_

import com.ixleria.sdk.exception.LyraMobException
import com.ixleria.sdk.util.SdkLogger

object Domain {

    /**
     * Keys are base URLs, some with a path, plus the literal names TEST and DEFAULT.
     */
    private val domainMap: Map<String, Platform> = mapOf(
        Pair("https://payzen-inte01.lyra-labs.fr", Platform.FR),
        Pair("https://payzen-inte02.lyra-labs.fr", Platform.FR),
        Pair("https://payzen-inte03.lyra-labs.fr", Platform.FR),
        Pair("https://payzen-q05.lyra-labs.fr/api-payment", Platform.FR),
        Pair("https://payzen-q09.lyra-labs.fr/api-payment", Platform.FR),
        Pair("https://payzen-q11.lyra-labs.fr/api-payment", Platform.FR),
        Pair("https://payzen.pvf.lyra-network.com", Platform.FR),
        Pair("https://api.payzen.eu", Platform.FR),
        Pair("https://api.payzen.lat", Platform.WORLD),
        Pair("https://api.payzen.com.br", Platform.WORLD),
        Pair("https://api-sogecommerce.societegenerale.eu", Platform.FR),
        Pair("https://api.ixleria.com", Platform.FR),
        Pair("https://ecomm.firstdatacorp.com.br", Platform.WORLD),
        Pair("https://api-clicandpay.groupecdn.fr", Platform.FR),
        Pair("https://e-paiement-securite-bici.com", Platform.FR),
        Pair("https://secure.cobroinmediato.tech", Platform.WORLD),
        Pair("https://api.systempay.fr", Platform.FR),
        Pair("https://api.micuentaweb.pe", Platform.WORLD),
        Pair("https://secure.payzen.co.in", Platform.WORLD),
        Pair("https://api.in.ixleria.com", Platform.WORLD),
        Pair("https://epaync.nc", Platform.FR),
        Pair("https://api.scelliuspaiement.labanquepostale.fr", Platform.FR),
        Pair("https://api.secure.osb.pf", Platform.FR),
        Pair("TEST", Platform.FR),
        Pair("DEFAULT", Platform.FR)
    )

    /**
     * A null name returns FR without any lookup. An unknown non-null name is logged and then
     * causes UNKNOWN_API_SERVER_NAME to be thrown. The !! cannot fail because containsKey was
     * checked just before.
     */
    @Throws(LyraMobException::class)
    internal fun getPlatformUrlByAPIServerName(apiServerName: String?): Platform {
        apiServerName?.let {
            if (!domainMap.containsKey(apiServerName)) {
                SdkLogger.warning("Unknown domain $apiServerName")
                throw LyraMobException(LyraMobException.ErrorType.UNKNOWN_API_SERVER_NAME)
            }
            return domainMap[apiServerName]!!
        }

        return Platform.FR
    }

}
