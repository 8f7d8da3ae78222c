package com.ixleria.pii.model;

import java.util.Set;

/**
 * A named piece of personal data to look for: a free-text regex (RegexPattern) or a JSON path
 * (JsonPathPattern). Its tags group it (e.g. "card", "personal"); the name is the key under which
 * PiiPatternService stores it.
 */
public abstract class PiiPatternDefinition {

  /**
   * Kept as given, not copied, so later changes to the caller's set show here.
   */
  private final Set<String> tags;

  /**
   * Protected: only subclasses create patterns.
   */
  protected PiiPatternDefinition(Set<String> tags) {
    this.tags = tags;
  }

  /** Never null: PiiPatternService.getPatternsByTags streams it. */
  public Set<String> getTags() {
    return tags;
  }
}
