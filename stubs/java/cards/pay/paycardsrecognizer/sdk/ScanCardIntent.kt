// Stand-in for the PayCards card scanner's cards.pay.paycardsrecognizer.sdk.ScanCardIntent (not
// served here): builds the Intent that starts the camera scan. No scan activity ships with this
// stand-in; the host answers the activity result with a Card under "RESULT_PAYCARDS_CARD".
package cards.pay.paycardsrecognizer.sdk

import android.content.Context
import android.content.Intent

class ScanCardIntent {
    /**
     * No scan options, unlike the PayCards builder.
     */
    class Builder(private val context: Context?) {
        // The scan activity is the host app's, so the Intent stays within its package.
        fun build(): Intent = Intent("cards.pay.paycardsrecognizer.sdk.SCAN_CARD").apply {
            context?.let { setPackage(it.packageName) }
        }
    }
}
