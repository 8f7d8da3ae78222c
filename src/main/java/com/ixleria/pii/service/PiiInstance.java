package com.ixleria.pii.service;

/** A rule service ready to mask text, its rules already resolved against their patterns. */
public class PiiInstance {

  /**
   * Holds the service it is given; no further resolving happens here.
   */
  private final PiiRuleService piiRuleService;

  public PiiInstance(PiiRuleService piiRuleService) {
    this.piiRuleService = piiRuleService;
  }

  public PiiRuleService getPiiRuleService() {
    return piiRuleService;
  }
}
