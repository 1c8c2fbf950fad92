/*
 * Declares Profile with no fields or methods, so its instances carry no state.
 */
package com.callebex.sdk.csm;

public class Profile
{
}
