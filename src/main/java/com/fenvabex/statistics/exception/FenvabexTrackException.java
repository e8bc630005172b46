/*
 * Unchecked exception that carries only a message, so callers do not have to declare it.
 */
package com.fenvabex.statistics.exception;

public class FenvabexTrackException extends RuntimeException {
  public FenvabexTrackException(String message) {
    super(message);
  }
}
