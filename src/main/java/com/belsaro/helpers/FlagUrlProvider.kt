/*
 * View and string helpers: hide category tabs per config, build flag image URLs, derive initials,
 * and pick list items cyclically.
 */
package com.belsaro.helpers

import android.view.View

import com.belsaro.Belsaro

import java.math.BigInteger

object FlagUrlProvider {
fun hideExcludedTabs(
    container: View,
    employersTabButton: View,
    gigTabButton: View,
    payrollTabButton: View
) {
    val shouldHideTabsContainerCompletely = if (Belsaro.instance.config.showCategories) {
        val excludedCategories = CategoryHolder.Categories.categories.filter { item ->
            Belsaro.instance.config.excludeCategories.contains(item)
        }
        // With three categories, excluding two or more leaves at most one tab, so the whole
        // container is hidden.
        excludedCategories.size >= CategoryHolder.Categories.categories.size - 1
    } else {
        true
    }
    if(shouldHideTabsContainerCompletely) {
        container.visibility = View.GONE
        return
    }
    // Unknown category keys map to null and are skipped.
    for(categoryItem in Belsaro.instance.config.excludeCategories) {
        (when(categoryItem) {
            "employer" -> employersTabButton
            "gig" -> gigTabButton
            "payroll" -> payrollTabButton
            else -> null
        })?.visibility = View.GONE
    }
}


fun getFlagUrl(name: String): String {
    // The host is concatenated directly, so it needs a trailing slash, as the fallback has.
    return "${Belsaro.instance.config.serviceHost ?: "https://media.example/"}images/flags/${name}.png"
}

fun getInitials(name: String): String {
    // Example: "Acme big Co" gives "AC"; lowercase first letters and empty pieces from double
    // spaces are dropped, and at most two are kept.
    return name.split(" ").map {
        it.trim().firstOrNull()
    }.filter { it?.isUpperCase() ?: false }.take(2).joinToString("")
}
}

fun <T> List<T>.getCyclicItem(absoluteIndex: BigInteger): T? {
    return if (this.isNotEmpty()) {
        // Example: size 3 and index 10 gives item 1.
        this[(absoluteIndex % this.count().toBigInteger()).toInt()]
    } else {
        null
    }
}
