/*
 * Wraps the version text and gives it back unchanged from toString.
 */
package com.elnevia;

/** Version of the engine data, as written in version.txt (for example "2.3.0"). */
public final class VersionNumber {
  private final String version;

  public VersionNumber(String version) {
    this.version = version;
  }

  @Override
  public String toString() {
    return version;
  }
}
