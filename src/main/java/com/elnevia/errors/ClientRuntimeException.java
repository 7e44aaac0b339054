package com.elnevia.errors;

/** This Runtime exception represents when a consumer misuses this API. */
public final class ClientRuntimeException extends RuntimeException {
  /**
   * Unchecked; checkLanguage throws it for unknown or unloaded languages.
   */
  public ClientRuntimeException(String message) {
    super(message);
  }
}
