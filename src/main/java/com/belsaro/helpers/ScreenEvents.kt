/*
 * Screen names as enum constants, each carrying its display label in string; the SerializedName on
 * each constant makes Gson read and write that same label instead of the constant name.
 */
package com.belsaro.helpers

import com.google.gson.annotations.SerializedName

enum class ScreenEvents(val string: String) {
    @SerializedName("Intro") INTRO("Intro"),
    @SerializedName("Link Item List") ITEM_LIST("Link Item List"),
    @SerializedName("Login") LOGIN_OPEN("Login"),
    @SerializedName("Loader") LOADER_OPEN("Loader"),
    @SerializedName("Connection Success") CONNECTION_SUCCESS_OPEN("Connection Success"),
    @SerializedName("Account Status") ACCOUNT_STATUS_OPEN("Account Status"),
    @SerializedName("Account Error") ACCOUNT_ERROR_OPEN("Account Error"),
    @SerializedName("Remove Connection Success") REMOVED_CONNECTION_OPENED("Remove Connection Success"),
    /**
     * The PD labels use the abbreviation as it stands; keep string and SerializedName identical
     * when editing any entry.
     */
    @SerializedName("PD Review") PD_REVIEW_OPENED("PD Review"),
    @SerializedName("PD Edit") PD_EDIT_SCREEN_OPENED("PD Edit"),
    @SerializedName("Bank Account Details") ADD_BANK_SCREEN_OPENED("Bank Account Details"),
    @SerializedName("MFA") MFA_OPENED("MFA"),
    @SerializedName("Error") ERROR_OPENED("Error")
}
