package com.ixleria.pii.patterns;

import com.ixleria.pii.model.PiiPatternDefinition;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * A pattern matched in free text. PiiRuleService groups its source, wraps it in word boundaries and
 * joins it with the other patterns of a rule by "|".
 */
public class RegexPattern extends PiiPatternDefinition {

  private final Pattern pattern;

  public RegexPattern(String regex, Set<String> tags) {
    super(tags);
    // Compiled here, so a bad regex throws PatternSyntaxException at construction. Only its source
    // is reused when a rule's patterns are merged.
    this.pattern = Pattern.compile(regex);
  }

  public Pattern getPattern() {
    return pattern;
  }
}
