/*
 * Makes the support button visible only when show is true, the name is non-blank and the Api
 * lookup returns a non-empty result list; nothing here ever hides the button.
 */
package com.belsaro.helpers

import android.view.View

import com.belsaro.api.Api

object PdSupportButtonHelper {

    fun showPdSupportButton(show: Boolean, button: View, name: String?) {
        if (show) {
            if (name != null && name.isNotBlank()) {
                Api.instance.getLinkItemPdSupport(name, 1, onSuccess = {
                    it.results?.let { resultList ->
                        if (resultList.isNotEmpty()) button.visibility = View.VISIBLE
                    }
                })
            }
        }
    }

}
