package com.ixleria.pii.patterns;

import com.ixleria.pii.model.PiiPatternDefinition;
import com.jayway.jsonpath.JsonPath;

import java.util.Set;

/** A pattern that marks the whole value found at a JSON path as personal data. */
public class JsonPathPattern extends PiiPatternDefinition {

  private final JsonPath path;

  public JsonPathPattern(String path, Set<String> tags) {
    super(tags);
    // Compiled once; an invalid path throws here, while the patterns are built.
    this.path = JsonPath.compile(path);
  }

  public JsonPath getPath() {
    return path;
  }
}
