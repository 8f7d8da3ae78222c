/*
 * Fills the card payment form programmatically, either from a PAN with an optional expiry and
 * holder name or from a test card, and shows the payment dialog with its test button during
 * construction. Both fill paths follow one order: switch off pan auto-validation, clear data and
 * renderers, drop focus, reset brand and full-form state, write values into data, then refresh
 * renderers, brand and logos and show the full form. The pay button is handled 100 ms later by a
 * posted callback, after auto-validation is already back on.
 */
package com.ixleria.sdk.engine.paymentForm.generator

import android.os.Handler

import androidx.fragment.app.FragmentManager

import com.ixleria.sdk.callback.LyraHandler
import com.ixleria.sdk.client.core.VADConfig
import com.ixleria.sdk.engine.EngineHandlerListener
import com.ixleria.sdk.model.Brand
import com.ixleria.sdk.model.BrandEnum
import com.ixleria.sdk.model.dna.DNA
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.model.testCard.TestCard
import com.ixleria.sdk.util.GraphicUtil
import com.ixleria.sdk.view.PaymentDialogFragment

import org.json.JSONException

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

open class PaymentFormCardGenerator(
    dna: DNA,
    lyraHandler: LyraHandler,
    vadConfig: VADConfig,
    fragmentManager: FragmentManager,
    engineHandlerListener: EngineHandlerListener
) : PaymentFormGenerator(
    dna,
    lyraHandler,
    vadConfig,
    engineHandlerListener
), PaymentFormCardGeneratorListener {

    /**
     * The data calls may throw JSONException. Setting empty pan text and refreshing the renderers
     * first wipes whatever the form showed before the new values go in.
     */
    @Throws(JSONException::class)
    override fun autoFillBasicCardData(panNumber: String, expirationDate: Date?, cardHolderName: String?) {
        //close keyboard
        GraphicUtil.closeSoftKeyboard(dialogFragment.paymentFormLayout)

        //autocompletion
        panRenderer.autoValidationActivated = false
        clearData()

        setTextOnPanRenderer("")
        updateRenderers()
        fieldRendererList.forEach { if(it.hasFocus()) it.clearFocus() }
        handleBrand(false)
        handleFullForm(false, false)

        data.put("pan", panNumber)
        setTextOnPanRenderer(data.getString("pan")!!)
        expirationDate?.let {
            // Stored as month and four-digit year, so a July date becomes "07/" followed by its
            // year.
            val df = SimpleDateFormat("MM/yyyy")
            data.put("expiryDate", df.format(expirationDate))
        }
        cardHolderName?.let {
            data.put("cardHolderName", cardHolderName)
        }
        updateRenderers()
        handleBrand(true)
        handleLogos(false)
        handleFullForm(true, false)
        // Handler() binds to the calling thread's looper, so this runs after the synchronous
        // updates above have finished.
        Handler().postDelayed({
            handlePayButton()
        }, 100)
        panRenderer.autoValidationActivated = true
        //End Of autocompletion
    }

    /**
     * use this method to fill automatically the payment form with the data you pass on params
     * make sure to give the data of a good brand to avoid bugs
     * please do not use real data, it's only for test with test data
     * after filling with this data, you must just click on payment button to generate the payment token
     **/
    override fun autoFillPaymentForm(testCard: TestCard) {

        // The reset happens before the puts below, so no value from an earlier fill or from typing
        // stays in data.
        panRenderer.autoValidationActivated = false
        clearData()

        setTextOnPanRenderer("")
        updateRenderers()
        fieldRendererList.forEach { if(it.hasFocus()) it.clearFocus() }
        handleBrand(false)
        handleFullForm(false, false)

        data.put("pan", testCard.pan)
        setTextOnPanRenderer(data.getString("pan")!!)


        var brandsList = testCard.brands.toList()
        // With a brand priority in the DNA, the test card's brands are reordered by it; otherwise
        // their order is kept. The first entry decides which DNA card is filled below.
        if (!dna.brandPriority.isNullOrEmpty()) brandsList = panLayoutRenderer.getSortedBrandList(dna.brandPriority!!, testCard.brands)

        // keep only the brands that have a matching card in the DNA
        val selectionBrandsList = brandsList.filter{brand -> dna.cardList.any{ card -> card.brand.brandName == brand.brandName } }

        // Only the DNA card matching the first selected brand is filled. If the test card shares
        // no brand with the DNA, first() throws NoSuchElementException; the throw after the loop
        // covers an empty card list, so both failures surface as the same exception type.
        dna.cardList.forEach {
            if (it.brand.brandName == selectionBrandsList.first().brandName) {
                // Only fields this card declares get values; names not handled by the when stay
                // unset.
                it.fieldList.forEach { field ->
                    when (field.name) {
                        "cardHolderName" -> {
                            data.put("cardHolderName", "John Doe")
                        }
                        "cardHolderMail" -> {
                            data.put("cardHolderMail", "fake@example.com")
                        }
                        "identityDocumentType" -> {
                            data.put("identityDocumentType", "CC")
                        }
                        "identityDocumentNumber" -> {
                            data.put("identityDocumentNumber", "12345678")
                        }
                        "installmentNumber" -> {
                            data.put("installmentNumber", "1")
                        }
                        "expiryDate" -> {
                            if (testCard.expiryDate.isNotEmpty()) {
                                data.put("expiryDate", testCard.expiryDate)
                            } else {
                                // Calendar.MONTH is zero-based, so the third month gives 2 + 1,
                                // written "03/" followed by next year's number.
                                val date = Calendar.getInstance()
                                val year = date.get(Calendar.YEAR) + 1
                                val month = date.get(Calendar.MONTH) + 1
                                data.put("expiryDate", "${String.format("%02d", month)}/$year")
                            }
                        }
                        "securityCode" -> {
                            if (testCard.securityCode.isNotEmpty()) {
                                data.put("securityCode", testCard.securityCode)
                            } else {
                                // A test card carrying the AMEX brand gets a four-digit code, any
                                // other a three-digit one.
                                if (testCard.brands.find { brand -> brand == Brand.getBrand(BrandEnum.AMEX) } != null) {
                                    data.put("securityCode", "1234")
                                } else {
                                    data.put("securityCode", "123")
                                }
                            }
                        }
                    }
                }

                // Renderers and brand selection are forced to the chosen brand and the filtered
                // list, not left to PAN detection.
                updateRenderers(selectionBrandsList.first())
                handleBrand(true, selectionBrandsList)
                handleLogos(false)
                handleFullForm(true, false)
                Handler().postDelayed({
                    handlePayButton()
                }, 100)
                panRenderer.autoValidationActivated = true
                return
            }
        }
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }

    /**
     * Builds a fresh field named pan instead of reading one from the DNA.
     */
    override fun getPanField(): Field {
        return Field(false, false, true, "pan")
    }

    /**
     * Runs after the superclass constructor, so the dialog is wired to this listener and shown
     * while the object is being built.
     */
    init {
        this.dialogFragment = PaymentDialogFragment()
        dialogFragment.dna = dna
        dialogFragment.paymentFormGeneratorListener = this
        dialogFragment.displayTestButton = true
        dialogFragment.show(fragmentManager, "PaymentDialogFragment")
    }

}
