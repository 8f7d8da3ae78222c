// Stand-in for the PayCards card scanner's cards.pay.paycardsrecognizer.sdk.Card (not served here):
// the scanned card that comes back in the scan activity's result under "RESULT_PAYCARDS_CARD".
package cards.pay.paycardsrecognizer.sdk

import android.os.Parcel
import android.os.Parcelable

class Card(
    val cardNumber: String,
    // "MM/yy"
    val expirationDate: String,
    val cardHolderName: String?
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(cardNumber)
        dest.writeString(expirationDate)
        dest.writeString(cardHolderName)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Card> {
            override fun createFromParcel(source: Parcel): Card =
                Card(source.readString()!!, source.readString()!!, source.readString())

            override fun newArray(size: Int): Array<Card?> = arrayOfNulls(size)
        }
    }
}
