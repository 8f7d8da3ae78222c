// Stand-in for com.ixleria.cards.nfc.recognizer.model.EmvCard (not served here): hands on to the
// served com.github.devnied.emvnfccard:library:3.0.1 model (cardNumber, expireDate).
package com.ixleria.cards.nfc.recognizer.model

typealias EmvCard = com.github.devnied.emvnfccard.model.EmvCard
