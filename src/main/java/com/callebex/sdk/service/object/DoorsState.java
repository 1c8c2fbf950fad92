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
   * Returns the state with the given value, or UNKNOWN if none matches.
   */
  public static DoorsState valueOf(int value) {
    // Any unmatched value, including 2, maps to UNKNOWN, so an unexpected input
    // does not read as locked.
    DoorsState result = UNKNOWN;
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
