package com.ixleria.pii;

import com.ixleria.pii.model.PiiPatternDefinition;
import com.ixleria.pii.model.PiiRuleDefinition;
import com.ixleria.pii.patterns.JsonPathPattern;
import com.ixleria.pii.patterns.RegexPattern;
import com.ixleria.pii.service.PiiInstance;
import com.ixleria.pii.service.PiiPatternService;
import com.ixleria.pii.service.PiiRuleService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Builds the PII masking used for the SDK's error reports. */
public final class LyraPii {

  /**
   * Used both as a tag and as a rule name.
   */
  private static final String CARD = "card";
  private static final String PERSONAL = "personal";
  private static final String MASK = "****";

  private LyraPii() {}

  /** The SDK's default patterns and rules: card data and the card holder's personal data. */
  public static PiiInstance build() {
    // The keys are the names that the rules below list in their pattern sets.
    Map<String, PiiPatternDefinition> patterns = new HashMap<>();
    // Free text. 13 to 19 digits, optionally grouped by spaces or dashes.
    patterns.put("cardNumber", new RegexPattern("(?:\\d[ -]?){12,18}\\d", setOf(CARD)));
    // A security code is only recognisable by the word in front of it.
    patterns.put(
        "securityCode",
        new RegexPattern(
            "(?i:cvv2?|cvc2?|csc|security ?code)[\"']?\\s*[:=]?\\s*[\"']?\\d{3,4}", setOf(CARD)));
    // MM/yy or MM/yyyy, not part of a longer date.
    patterns.put(
        "expiryDate",
        new RegexPattern("(?<!/)(?:0[1-9]|1[0-2])/(?:\\d{4}|\\d{2})(?!/)", setOf(CARD)));
    // A local part, "@", then a domain containing a dot and ending in at least two letters.
    patterns.put(
        "mail",
        new RegexPattern("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}", setOf(PERSONAL)));
    // JSON, at any depth, under the payment form's own field names.
    patterns.put("panPath", new JsonPathPattern("$..pan", setOf(CARD)));
    // "$.." matches the key at any depth; the whole value there is masked, whatever it holds.
    patterns.put("securityCodePath", new JsonPathPattern("$..securityCode", setOf(CARD)));
    patterns.put("expiryDatePath", new JsonPathPattern("$..expiryDate", setOf(CARD)));
    patterns.put("cardHolderNamePath", new JsonPathPattern("$..cardHolderName", setOf(PERSONAL)));
    patterns.put("cardHolderMailPath", new JsonPathPattern("$..cardHolderMail", setOf(PERSONAL)));

    // One rule per tag, each combining the free-text and JSON forms so data is masked whether a
    // report is JSON or not. Both use the same mask.
    Map<String, PiiRuleDefinition> rules = new HashMap<>();
    rules.put(
        CARD,
        new PiiRuleDefinition(
            setOf("cardNumber", "securityCode", "expiryDate", "panPath", "securityCodePath",
                "expiryDatePath"),
            setOf(CARD),
            MASK));
    rules.put(
        PERSONAL,
        new PiiRuleDefinition(
            setOf("mail", "cardHolderNamePath", "cardHolderMailPath"), setOf(PERSONAL), MASK));

    // Patterns first: addRules resolves each rule's pattern names when it is added.
    PiiPatternService piiPatternService = new PiiPatternService();
    piiPatternService.addPatterns(patterns);
    PiiRuleService piiRuleService = new PiiRuleService(piiPatternService);
    piiRuleService.addRules(rules);
    return new PiiInstance(piiRuleService);
  }

  /**
   * A HashSet: duplicates collapse and order is not kept.
   */
  private static Set<String> setOf(String... values) {
    return new HashSet<>(Arrays.asList(values));
  }
}
