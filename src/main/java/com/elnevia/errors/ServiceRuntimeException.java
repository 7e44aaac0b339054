/*
 * An unchecked exception that carries only a message.
 */
package com.elnevia.errors;

public final class ServiceRuntimeException extends RuntimeException {
  public ServiceRuntimeException(String message) {
    super(message);
  }
}
