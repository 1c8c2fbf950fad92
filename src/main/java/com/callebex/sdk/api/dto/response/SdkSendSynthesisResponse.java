/*
 * Fieldless response type; any fields in the returned JSON are ignored when it is parsed.
 */
package com.callebex.sdk.api.dto.response;

public class SdkSendSynthesisResponse {
}
