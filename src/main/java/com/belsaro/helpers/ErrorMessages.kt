/*
 * Builds error text from an ErrorScreen, choosing the no-password template when the partner lacks
 * a password requirement and that template exists.
 */
package com.belsaro.helpers

import com.belsaro.api.model.ErrorScreen
import com.belsaro.api.model.ItemSearchResponse.Item

object ErrorMessages {
fun getErrorMessage(
    error: ErrorScreen,
    companyName: String,
    partner: Item
): String {
    val authRequirements = partner.authRequirements
    val template: String = if (authRequirements?.get("password") == null && error.messageNoPassword != null) {
        error.messageNoPassword
    } else {
        error.message
    }
    // Placeholders are filled before capitalising, so a template starting with a placeholder gets
    // a capitalised value.
    return replacePlaceholders(template, companyName, partner).capitalize()
}

fun replacePlaceholders(
    template: String,
    companyName: String,
    partner: Item
) = template.replace("\$partner", partner.name).replace("\$company", companyName).replace(
    "\$username",
    partner.authRequirements?.get("username")?.label?.toLowerCase() ?: ""
).replace(
    "\$password",
    partner.authRequirements?.get("password")?.label?.toLowerCase() ?: ""
)
}
