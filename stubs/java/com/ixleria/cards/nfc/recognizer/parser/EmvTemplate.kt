// Stand-in for com.ixleria.cards.nfc.recognizer.parser.EmvTemplate (not served here): hands on to
// the served EMV reader com.github.devnied.emvnfccard:library:3.0.1, which matches it member for
// member (Builder().setProvider(IProvider).build(), readEmvCard()).
package com.ixleria.cards.nfc.recognizer.parser

typealias EmvTemplate = com.github.devnied.emvnfccard.parser.EmvTemplate
