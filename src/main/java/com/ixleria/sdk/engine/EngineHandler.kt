package com.ixleria.sdk.engine

import androidx.fragment.app.FragmentManager
import com.ixleria.sdk.callback.LyraHandler
import com.ixleria.sdk.client.core.VADConfig
import com.ixleria.sdk.engine.paymentForm.generator.PaymentFormCardGenerator
import com.ixleria.sdk.engine.paymentForm.generator.PaymentFormGenerator
import com.ixleria.sdk.engine.paymentForm.generator.PaymentFormTokenGenerator
import com.ixleria.sdk.exception.LyraMobException
import com.ixleria.sdk.exception.LyraMobException.DetailErrorType
import com.ixleria.sdk.exception.LyraMobException.ErrorType
import com.ixleria.sdk.manager.dna.DNAGenerator
import com.ixleria.sdk.manager.dna.DNAParser
import com.ixleria.sdk.model.Brand
import com.ixleria.sdk.model.dna.Category
import com.ixleria.sdk.model.dna.DNA
import com.ixleria.sdk.model.dna.Token
import com.ixleria.sdk.util.PlatformMapper
import com.ixleria.sdk.view.PaymentSelectorFragment

/**
 * Runs one payment: reads the form token into a DNA, then opens the saved-card and category
 * selector when the DNA has tokens or categories, else the card form, and reports the end to the
 * merchant's handler.
 */
class EngineHandler internal constructor(
    private val vadConfig: VADConfig,
    private val lyraHandler: LyraHandler,
    private var fragmentManager: FragmentManager,
    private val paymentApiUrl: String?
) : EngineHandlerListener {

    /**
     * Shared by every EngineHandler, not kept per payment.
     */
    companion object {
        /**
         * Set when a BIN file download starts (on a worker thread), cleared by the BIN-range detector
         * once it has read the file again.
         */
        @Volatile
        internal var binRangeFileChanged = false

        /**
         * The merchant's theme for the SDK's dialogs; -1 for the SDK's own.
         */
        internal var themeResId = -1
    }

    /**
     * Kept in step by the payment form through setCurrentState; endPayment resets it.
     */
    enum class CurrentState {
        PAYMENT_RUNNING,
        PAYMENT_NOT_RUNNING
    }

    /**
     * Set by process before a selector or form exists. A selector callback before process throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dna: DNA
    private var currentState = CurrentState.PAYMENT_NOT_RUNNING
    private var paymentSelectorFragment: PaymentSelectorFragment? = null
    private var paymentFormGenerator: PaymentFormGenerator? = null

    /**
     * Starts the payment of the form token. A bad token gives the handler its error; so does a token
     * whose platform has no payment server (and no payment server URL set).
     */
    internal fun process(formToken: String) {
        // A LyraMobException from the parser reaches the handler unchanged. Its catch must stay
        // before the catch of Exception.
        dna = try {
            DNAParser.convertToDNAObject(DNAGenerator.extractDNA(formToken))
        } catch (e: LyraMobException) {
            lyraHandler.onError(e)
            return
        } catch (e: Exception) {
            // not JSON, or a value of the wrong type
            lyraHandler.onError(
                LyraMobException(ErrorType.INVALID_FORMTOKEN, DetailErrorType.INVALID_JSON, e)
            )
            return
        }

        // A paymentApiUrl that is set wins over the token's platform. An empty paymentApiUrl is
        // not null, so it is kept and ends in the DOMAIN_HOST_NOT_EXIST error.
        val domain = paymentApiUrl ?: PlatformMapper.getPlatform(formToken)
        if (domain.isNullOrEmpty()) {
            lyraHandler.onError(
                LyraMobException(ErrorType.NO_SERVER_COMMUNICATION, DetailErrorType.DOMAIN_HOST_NOT_EXIST)
            )
            return
        }
        // vadConfig is only written once the token and the domain have both passed.
        vadConfig.formToken = formToken
        vadConfig.domain = domain
        vadConfig.shopName = dna.shopName
        vadConfig.mode = dna.mode
        vadConfig.clean()

        // With no saved card and no category there is nothing to choose, so the card form starts
        // at once. The generator is held until endPayment.
        if (dna.tokenList.isNotEmpty() || dna.categoryList.isNotEmpty()) {
            paymentSelectorFragment = PaymentSelectorFragment.newInstance(vadConfig, dna, this).also {
                it.show(fragmentManager, PaymentSelectorFragment.TAG)
            }
        } else {
            paymentFormGenerator = PaymentFormCardGenerator(dna, lyraHandler, vadConfig, fragmentManager, this)
        }
    }

    override fun onTokenSelected(token: Token) {
        closePaymentSelector()
        paymentFormGenerator = PaymentFormTokenGenerator(token, dna, lyraHandler, vadConfig, fragmentManager, this)
    }

    /**
     * The card form of a category: a copy of the DNA limited to the category's cards, whose fields
     * take the category's settings.
     */
    override fun onCategorySelected(category: Category) {
        closePaymentSelector()
        val categoryDna = dna.copyDna()
        categoryDna.brandsForActiveCategory = category.cardNameList.map { Brand(it) }.toMutableList()
        // Each field takes the settings of the first category field with the same name. Fields
        // with no match keep their own.
        categoryDna.cardList.forEach { card ->
            card.fieldList.forEach { field ->
                category.fieldList.firstOrNull { it.name == field.name }?.let { field.updateField(it) }
            }
        }
        paymentFormGenerator = PaymentFormCardGenerator(categoryDna, lyraHandler, vadConfig, fragmentManager, this)
    }

    /**
     * The state is reset before onError, so the handler already sees no payment running.
     */
    override fun onPaymentCanceled() {
        endPayment()
        lyraHandler.onError(LyraMobException(ErrorType.PAYMENT_CANCELLED))
    }

    override fun onPaymentFinish() {
        endPayment()
    }

    override fun setCurrentState(state: CurrentState) {
        currentState = state
    }

    /**
     * A recreated selector, for example after rotation, brings its own FragmentManager. Later
     * dialogs are shown through it, not the one passed at construction.
     */
    override fun onPaymentSelectorFragmentRecreated(fragment: PaymentSelectorFragment) {
        paymentSelectorFragment = fragment
        fragmentManager = fragment.parentFragmentManager
    }

    /**
     * Closes the selector before a card form replaces it.
     */
    private fun closePaymentSelector() {
        paymentSelectorFragment?.forceClose()
        paymentSelectorFragment = null
    }

    /**
     * Drops references only; nothing is closed here.
     */
    private fun endPayment() {
        currentState = CurrentState.PAYMENT_NOT_RUNNING
        paymentSelectorFragment = null
        paymentFormGenerator = null
    }
}
