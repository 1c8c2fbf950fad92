/*
 * Has no members; SdkPreferences creates one per instance for its lock field.
 */
package com.callebex.sdk.prefs;

final class PrefsLock {
}
