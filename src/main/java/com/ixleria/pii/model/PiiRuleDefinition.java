package com.ixleria.pii.model;

import java.util.Set;

/**
 * A rule as declared: the names of the patterns it uses, its tags, and the text that replaces
 * whatever those patterns find.
 */
public class PiiRuleDefinition {

  /**
   * Pattern names, looked up in PiiPatternService by PiiRuleService. Kept as given, not copied.
   */
  private final Set<String> patterns;
  private final Set<String> tags;
  /**
   * Inserted literally by applyPattern, so "$" and "\" in it are not group references.
   */
  private final String replacement;

  public PiiRuleDefinition(Set<String> patterns, Set<String> tags, String replacement) {
    this.patterns = patterns;
    this.tags = tags;
    this.replacement = replacement;
  }

  public Set<String> getPatterns() {
    return patterns;
  }

  public Set<String> getTags() {
    return tags;
  }

  public String getReplacement() {
    return replacement;
  }
}
