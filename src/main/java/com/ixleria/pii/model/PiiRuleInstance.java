package com.ixleria.pii.model;

import com.jayway.jsonpath.JsonPath;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * A rule compiled by PiiRuleService: its regex patterns merged into one pattern (null when it has
 * none) and its JSON paths.
 */
public class PiiRuleInstance {

  private final PiiRuleDefinition definition;
  /**
   * Null for a rule without regex patterns, as with a rule made only of JSON paths.
   */
  private final Pattern pattern;
  private final List<JsonPath> jsonPaths;

  public PiiRuleInstance(PiiRuleDefinition definition, Pattern pattern, List<JsonPath> jsonPaths) {
    this.definition = definition;
    this.pattern = pattern;
    this.jsonPaths = jsonPaths;
  }

  public Set<String> getTags() {
    return definition.getTags();
  }

  public Pattern getPattern() {
    return pattern;
  }

  public List<JsonPath> getJsonPaths() {
    return jsonPaths;
  }

  /**
   * Replaces every match in free text with the rule's replacement. A null input (an exception
   * without a message) gives null.
   */
  public String applyPattern(String input) {
    if (input == null) {
      return null;
    }
    // quoteReplacement makes the mask literal: a mask "$1" stays "$1" instead of inserting a
    // group.
    return pattern.matcher(input).replaceAll(Matcher.quoteReplacement(definition.getReplacement()));
  }

  /**
   * The path itself marks the value as personal data, so the whole value is replaced. For a
   * number or boolean field PiiRuleService converts the result back to the field's type.
   */
  public String applyJsonPath(String value) {
    // The result does not depend on the value: any value, even "", becomes the replacement.
    return definition.getReplacement();
  }

  /** Logged on every applyRules call, so it shows only the rule's shape, never any data. */
  @Override
  public String toString() {
    // Shows the pattern's source and each path's string, never a matched value.
    return "PiiRuleInstance{tags="
        + getTags()
        + ", pattern="
        + (pattern == null ? null : pattern.pattern())
        + ", jsonPaths="
        + jsonPaths.stream().map(JsonPath::getPath).collect(Collectors.toList())
        + "}";
  }
}
