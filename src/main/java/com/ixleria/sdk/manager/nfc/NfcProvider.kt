package com.ixleria.sdk.manager.nfc

import android.nfc.tech.IsoDep
import com.github.devnied.emvnfccard.exception.CommunicationException
import com.github.devnied.emvnfccard.parser.IProvider
import java.io.IOException

/** Carries the EMV reader's commands to the card over the IsoDep connection of the current tag. */
internal class NfcProvider : IProvider {
    private var mTagCom: IsoDep? = null

    // LyraNfcManager sets the connected tag before each read; the provider is reused across tags.
    fun setmTagCom(mTagCom: IsoDep) {
        this.mTagCom = mTagCom
    }

    override fun transceive(pCommand: ByteArray): ByteArray {
        try {
            // setmTagCom must have been called first; otherwise this throws NullPointerException.
            return mTagCom!!.transceive(pCommand)
        } catch (e: IOException) {
            // A lost tag surfaces as the EMV library's CommunicationException, which its parser
            // expects.
            throw CommunicationException(e.message)
        }
    }

    // Answer to select: the historical bytes of an NFC-A card, the higher-layer response of NFC-B
    override fun getAt(): ByteArray? {
        return mTagCom?.historicalBytes ?: mTagCom?.hiLayerResponse
    }
}
