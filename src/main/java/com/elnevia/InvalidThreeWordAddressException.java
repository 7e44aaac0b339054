/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package com.elnevia;

/** Unchecked; thrown when an input is not three words separated by the separator. */
public final class InvalidThreeWordAddressException extends RuntimeException {
  public InvalidThreeWordAddressException(String message) {
    super(message);
  }
}
