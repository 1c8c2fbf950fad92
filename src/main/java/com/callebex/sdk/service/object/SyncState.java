package com.callebex.sdk.service.object;

/**
 * The numeric values are the persisted or transmitted form; keep them stable when adding states.
 */
public enum SyncState {
  NEW(0),
  SYNCHRONIZED(1),
  SYNC_IN_PROGRESS(2);

  int value;

  SyncState(int value) {
    this.value = value;
  }

  /**
   * Returns the state with the given value, or NEW if none matches.
   */
  public static SyncState valueOf(int value) {
    // Any unmatched value, such as 5 or -1, maps to NEW, so an out-of-range state is treated as
    // never synchronized.
    SyncState result = NEW;
    for (SyncState it : SyncState.values()) {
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
