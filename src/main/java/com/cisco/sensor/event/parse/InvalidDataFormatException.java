package com.cisco.sensor.event.parse;

/**
 * Raised when event block bytes or a field value do not match the format its definition expects.
 */
public class InvalidDataFormatException extends Exception {
  private static final long serialVersionUID = 1L;

  public InvalidDataFormatException(String message) {
    super(message);
  }
}
