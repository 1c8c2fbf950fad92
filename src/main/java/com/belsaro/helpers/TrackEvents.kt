/*
 * Analytics event names as enum constants; string holds the label sent with an event, and each
 * SerializedName matches it so Gson serialises the label rather than the constant name. Several
 * constants differ from their labels, so searching event data needs the label, not the constant.
 */
package com.belsaro.helpers

import com.google.gson.annotations.SerializedName

enum class TrackEvents(val string: String) {
    /**
     * Renaming a label changes what receivers of the event see, while renaming a constant does
     * not.
     */
    @SerializedName("Link Initialized") LINK_INIT("Link Initialized"),
    @SerializedName("Search Focus") SEARCH_FOCUS("Search Focus"),
    @SerializedName("Search Term Updated") SEARCH_TERM_UPDATED("Search Term Updated"),
    @SerializedName("Search Results Fetched") SEARCH_FETCHED("Search Results Fetched"),
    @SerializedName("Search Cleared") SEARCH_CLEARED("Search Cleared"),
    @SerializedName("Link Item Clicked") LINK_ITEM_CLICKED("Link Item Clicked"),
    @SerializedName("Login Form Submitted") LOGIN_SUBMITTED("Login Form Submitted"),
    @SerializedName("User Created") USER_CREATED("User Created"),
    @SerializedName("Account Created") ACCOUNT_CREATED("Account Created"),
    @SerializedName("Link Closed") LINK_CLOSED("Link Closed"),
    @SerializedName("Return To Search Clicked") BACK_TO_SEARCH_CLICK("Return To Search Clicked"),
    @SerializedName("Update Pay Allocation Clicked") UPDATE_PAY_ALLOCATION_CLICK("Update Pay Allocation Clicked"),
    @SerializedName("Revoke Access Clicked") REVOKE_ACCESS_CLICK("Revoke Access Clicked"),
    @SerializedName("Update Connection Clicked") UPDATE_CONNECTION_CLICK("Update Connection Clicked"),
    @SerializedName("Revoke Access Confirm Clicked") REVOKE_ACCESS_CONFIRM_CLICK("Revoke Access Confirm Clicked"),
    @SerializedName("Reset Password Clicked") RESET_PASSWORD_CLICK("Reset Password Clicked"),
    @SerializedName("Legal Terms Clicked") LEGAL_TERMS_CLICK("Legal Terms Clicked"),
    @SerializedName("Edit PD Clicked") EDIT_PD_CLICK("Edit PD Clicked"),
    @SerializedName("Switch Allocation Type Clicked") SWITCH_ALLOCATION_TYPE_CLICK("Switch Allocation Type Clicked"),
    @SerializedName("Open Allocation Actions Clicked") OPEN_ALLOCATION_ACTIONS("Open Allocation Actions Clicked"),
    /**
     * Constant and label diverge: PICK_ALLOCATION_ACTION reports as a PD action item click.
     */
    @SerializedName("PD Action Item Clicked") PICK_ALLOCATION_ACTION("PD Action Item Clicked"),
    @SerializedName("PD Validation Error Shown") PD_ERROR_SHOWN("PD Validation Error Shown"),
    @SerializedName("PD Confirm Clicked") PD_CONFIRM_CLICK("PD Confirm Clicked"),
    @SerializedName("Add Bank Account Clicked") ADD_BANK_CLICKED("Add Bank Account Clicked"),
    /**
     * The label names the bank account details screen, matching its ScreenEvents label.
     */
    @SerializedName("Bank Account Details Confirm Clicked") ADD_BANK_CONFIRM_CLICKED("Bank Account Details Confirm Clicked"),
    /**
     * This label names an error, unlike the click and open labels around it.
     */
    @SerializedName("User Token Expired Error") USER_TOKEN_EXPIRED("User Token Expired Error"),
    @SerializedName("Misinformed Action Sheet Opened") MISINFORMED_OPENED("Misinformed Action Sheet Opened"),
    /**
     * MISINFORMED_CLICKED reports as the relationship being set, not as a click.
     */
    @SerializedName("Misinformed Relationship Set") MISINFORMED_CLICKED("Misinformed Relationship Set")
}
