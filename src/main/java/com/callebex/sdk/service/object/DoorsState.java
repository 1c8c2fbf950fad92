package com.callebex.sdk.service.object;

/**
 * The numeric values are not contiguous: 2 has no state, and ALL_UNLOCKED is 3.
 */
public enum DoorsState {
  UNKNOWN(0),
  LOCKED(1),
  ALL_UNLOCKED(3);

  int value;

  DoorsState(int value) {
    this.value = value;
  }

  /**
   * Returns the state with the given value, or LOCKED if none matches.
   */
  public static DoorsState valueOf(int value) {
    // Any unmatched value, including 2, maps to LOCKED rather than UNKNOWN, so an unexpected input
    // reads as locked.
    DoorsState result = LOCKED;
    for (DoorsState it : DoorsState.values()) {
      if (it.value == value) {
        result = it;
        break;
      }
    }
    return result;
  }

  public int getValue() {
    return value;
  }
}
