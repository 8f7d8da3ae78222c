/*
 * Keeps named PII pattern definitions in one mutable map and answers lookups by name, by a set of
 * names, or by tags. addPatterns merges entries, and a new definition replaces any stored one with
 * the same name.
 */
package com.ixleria.pii.service;

import com.ixleria.pii.model.PiiPatternDefinition;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Service to manage PiiPattern */
public class PiiPatternService {

  private static final Logger log = LoggerFactory.getLogger(PiiPatternService.class);
  private final Map<String, PiiPatternDefinition> patterns = new HashMap<>();

  public void addPatterns(Map<String, PiiPatternDefinition> newPatterns) {
    newPatterns.forEach(patterns::put);
  }

  public PiiPatternDefinition getPattern(String name) {
    return patterns.get(name);
  }

  /**
   * Returns the stored map itself, not a copy, so changes made through it alter later lookups.
   */
  public Map<String, PiiPatternDefinition> getPatterns() {
    return patterns;
  }

  /**
   * Unknown names are dropped, so {"a","zz"} with only "a" stored gives one entry; null or empty
   * gives an immutable empty map.
   */
  public Map<String, PiiPatternDefinition> getPatterns(Set<String> patterns) {
    if (patterns == null || patterns.isEmpty()) {
      return Collections.emptyMap();
    }
    return patterns.stream()
        .filter(this.patterns::containsKey)
        .collect(Collectors.toMap(Function.identity(), this.patterns::get));
  }

  /**
   * A pattern is kept when any one of its tags is in the given set.
   */
  public Map<String, PiiPatternDefinition> getPatternsByTags(Set<String> tags) {
    return patterns.entrySet().stream()
        .filter(pattern -> pattern.getValue().getTags().stream().anyMatch(tags::contains))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }
}
