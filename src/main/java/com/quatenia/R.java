package com.quatenia;

public final class R {
  private R() {}
}
