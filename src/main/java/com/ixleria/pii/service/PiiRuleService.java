/*
 * Builds rule instances by resolving each rule's named patterns through the pattern service, then
 * masks text with them. addRules splits a rule's patterns into one combined regex and a list of
 * JSON paths. applyRules first rewrites the matched values in a parsed JSON document, then runs
 * each rule's regex over the resulting string. Patterns must be registered before addRules,
 * because a rule captures its patterns only at the moment it is added.
 */
package com.ixleria.pii.service;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.ixleria.pii.model.PiiPatternDefinition;
import com.ixleria.pii.model.PiiRuleDefinition;
import com.ixleria.pii.model.PiiRuleInstance;
import com.ixleria.pii.patterns.JsonPathPattern;
import com.ixleria.pii.patterns.RegexPattern;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/** Service to manage PiiRule which use PiiPattern */
public class PiiRuleService {

  /**
   * Fallbacks written when a masked JSON number no longer parses as its original type.
   */
  private static final int INT_DEFAULT_MASKED_VALUE = 0;
  private static final double FLOAT_DEFAULT_MASKED_VALUE = 0d;
  private static final String REGEX_OR = "|";
  private static final Logger log = Logger.getLogger(PiiRuleService.class.getName());
  /**
   * Rules keyed by name; adding a rule under an existing name replaces it.
   */
  private final Map<String, PiiRuleInstance> rules = new HashMap<>();
  private final PiiPatternService piiPatternService;

  public PiiRuleService(PiiPatternService piiPatternService) {
    this.piiPatternService = piiPatternService;
  }

  public void addRules(Map<String, PiiRuleDefinition> newRules) {
    newRules.forEach(
        (ruleName, ruleDefinition) -> {
          // Names with no stored pattern are silently dropped, so a rule naming none gets no regex
          // and no paths.
          Map<String, PiiPatternDefinition> piiPatterns =
              piiPatternService.getPatterns(ruleDefinition.getPatterns());
          // Each regex pattern is grouped, wrapped in word boundaries and all are joined with "|"
          // into one alternation, so "\d{4}" and "a|b" become "\b(?:\d{4})\b|\b(?:a|b)\b".
          String groupRegexPatterns =
              piiPatterns.values().stream()
                  .filter(pattern -> pattern instanceof RegexPattern)
                  .map(pattern -> "\\b(?:".concat(((RegexPattern) pattern).getPattern().pattern()))
                  .map(pattern -> pattern.concat(")\\b"))
                  .collect(Collectors.joining(REGEX_OR));
          // With no regex patterns the joined string is empty, the rule stores a null pattern, and
          // applyRules skips its regex step.
          Pattern pattern =
              StringUtils.isBlank(groupRegexPatterns)
                  ? null
                  : Pattern.compile(groupRegexPatterns, Pattern.MULTILINE);
          List<JsonPath> jsonPaths =
              piiPatterns.values().stream()
                  .filter(p -> p instanceof JsonPathPattern)
                  .map(p -> ((JsonPathPattern) p).getPath())
                  .collect(Collectors.toList());
          rules.put(ruleName, new PiiRuleInstance(ruleDefinition, pattern, jsonPaths));
        });
  }

  public PiiRuleInstance getRule(String name) {
    return rules.get(name);
  }

  public Map<String, PiiRuleInstance> getRules() {
    return rules;
  }

  public Map<String, PiiRuleInstance> getRulesByTags(Set<String> tags) {
    return rules.entrySet().stream()
        .filter(rule -> rule.getValue().getTags().stream().anyMatch(tags::contains))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  public String applyRules(String input) {
    return this.applyRules(input, rules);
  }

  public String applyRules(String input, Map<String, PiiRuleInstance> rules) {
    log.fine(String.format("Apply rules [%s]", Arrays.toString(rules.entrySet().toArray())));
    // JSON rewriting runs first so the paths see the original structure; the regex pass then scans
    // the re-serialized JSON.
    List<PiiRuleInstance> jsonPathRules =
        rules.values().stream().filter(r -> !r.getJsonPaths().isEmpty()).collect(Collectors.toList());
    String maskedInput = input;
    if (!jsonPathRules.isEmpty()) {
      maskedInput = replaceJsonPath(jsonPathRules, input);
    }
    // A rule with both paths and a regex acts twice: its JSON values were masked above, and its
    // regex now runs over the whole string.
    for (PiiRuleInstance rule : rules.values()) {
      if (rule.getPattern() != null) {
        maskedInput = rule.applyPattern(maskedInput);
      }
    }
    return maskedInput;
  }

  private static String replaceJsonPath(List<PiiRuleInstance> rules, String input) {
    // Null or empty input is returned unchanged without parsing.
    if (StringUtils.isEmpty(input)) {
      return input;
    }
    try {
      // SUPPRESS_EXCEPTIONS asks the library to suppress path evaluation errors instead of
      // throwing them.
      DocumentContext jsonContext =
          JsonPath.using(Configuration.defaultConfiguration().addOptions(Option.SUPPRESS_EXCEPTIONS))
              .parse(input);

      for (PiiRuleInstance rule : rules) {
        applyJsonPathRule(jsonContext, rule);
      }
      return jsonContext.jsonString();
    } catch (RuntimeException e) {
      log.warning(
          String.format("Error when processing JsonPath patterns to the string [%s]", e.getMessage()));
    }
    return input;
  }

  private static void applyJsonPathRule(DocumentContext documentContext, PiiRuleInstance rule) {
    for (JsonPath jsonPath : rule.getJsonPaths()) {
      // Each value that the path matches (several for a wildcard or deep scan) is masked alone.
      documentContext.map(jsonPath, (value, configuration) -> maskJsonValue(rule, value));
    }
  }

  private static Object maskJsonValue(PiiRuleInstance rule, Object value) {
    // A null value has nothing to mask.
    if (value == null) {
      return null;
    }

    // The value is masked as text and then converted back toward its original JSON type.
    String maskedValue = rule.applyJsonPath(value.toString());

    Object setValue = maskedValue;

    // For example, an Integer 1234 masked to "****" does not parse, so 0 is written instead; a
    // Long also falls back to 0 and a Double to 0.0.
    if (value instanceof Integer) {
      try {
        setValue = Integer.parseInt(maskedValue);
      } catch (NumberFormatException n) {
        setValue = INT_DEFAULT_MASKED_VALUE;
      }
    } else if (value instanceof Long) {
      try {
        setValue = Long.parseLong(maskedValue);
      } catch (NumberFormatException n) {
        setValue = INT_DEFAULT_MASKED_VALUE;
      }
    } else if (value instanceof Double) {
      try {
        setValue = Double.parseDouble(maskedValue);
      } catch (NumberFormatException n) {
        setValue = FLOAT_DEFAULT_MASKED_VALUE;
      }
    } else if (value instanceof Boolean) {
      // parseBoolean yields true only for "true" in any letter case, so any other masked text
      // becomes false.
      setValue = Boolean.parseBoolean(maskedValue);
    }

    return setValue;
  }
}
