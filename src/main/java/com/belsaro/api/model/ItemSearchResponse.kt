/*
 * Parses search results into items that carry display data, a disabled state, feature support,
 * login fields and hints. Login fields come as a map from name to AuthField, and an AuthField's
 * choices come as FieldValue entries. Gson writes fields by reflection, so Kotlin null checks
 * don't run and id, name and category can still be null when the JSON omits them.
 */
package com.belsaro.api.model

import com.google.gson.annotations.SerializedName

class ItemSearchResponse {

    /**
     * Null, not empty, when the results key is missing.
     */
    @SerializedName("results")
    var results: List<Item>? = null

    /**
     * Gson creates items without the constructor, so property initialisers may then be skipped,
     * leaving the false defaults and null-typed values unset.
     */
    class Item(
        @SerializedName("id") val id: String,
        @SerializedName("name") val name: String,
        @SerializedName("long_name") val longName: String?,
        @SerializedName("type") private val type: String?,
        @SerializedName("category") private val category: String,
        @SerializedName("auth_requirements") val authRequirements: Map<String, AuthField>?,
        @SerializedName("hints") var hints: List<Hint>
    ) {
        @SerializedName("logo_url")
        val logoUrl: String? = null

        @SerializedName("is_grouping")
        val isGrouping: Boolean = false

        @SerializedName("is_disabled")
        var isDisabled: Boolean = false

        @SerializedName("disabled_title")
        var disabledTitle: String? = null

        @SerializedName("disabled_message")
        var disabledMessage: String? = null

        @SerializedName("kind_label")
        var kindLabel: String? = null

        @SerializedName("login_url")
        var loginUrl: String? = null

        @SerializedName("custom_behavior")
        var customBehavior: String? = null

        /**
         * Null when the key is absent, so reading write support needs safe calls through features,
         * payDistributionWrite and supported, and the last is itself nullable.
         */
        @SerializedName("features")
        val features: Features? = null

        @SerializedName("hint_shown_in_search")
        val hintShownInSearch: Boolean = false

        class Features {
            @SerializedName("pay_distribution_write")
            var payDistributionWrite: PayDistributionWrite? = null
        }

        class PayDistributionWrite {
            @SerializedName("supported")
            var supported: Boolean? = null
        }

        /**
         * AuthField describes one login input by type, label, order, choices and showWhen
         * conditions, and overrides equality so that parsed fields compare by content.
         */
        class AuthField {
            @SerializedName("type")
            var type: String? = null

            @SerializedName("label")
            var label: String? = null

            /**
             * Defaults to 0 when the key is missing, which ties with an explicit 0.
             */
            @SerializedName("order")
            var order: Int = 0

            @SerializedName("values")
            var values: Map<String, FieldValue>? = null

            @SerializedName("show_when")
            var showWhen: Map<String, List<String>>? = null

            @SerializedName("item_type")
            private var itemType: String? = null

            /**
             * Compares all six fields, the private itemType included; values matches FieldValue
             * entries by reference, since FieldValue keeps default equality.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                return if (other is AuthField) {
                    type == other.type &&
                        label == other.label &&
                        order == other.order &&
                        values == other.values &&
                        showWhen == other.showWhen &&
                        itemType == other.itemType
                } else false
            }

            /**
             * Folds the same six fields as equals by multiplying by 31, so equal fields give equal
             * hashes. A null field adds 0 through Kotlin's nullable hashCode, so an AuthField
             * whose fields are all null with order 0 hashes to 0.
             */
            override fun hashCode(): Int {
                var result = type.hashCode()
                result = 31 * result + label.hashCode()
                result = 31 * result + order
                result = 31 * result + values.hashCode()
                result = 31 * result + showWhen.hashCode()
                result = 31 * result + itemType.hashCode()
                return result
            }

            /**
             * Prints every field, and the nested maps through their own toString.
             */
            override fun toString(): String {
                return "AuthField(" +
                    "type=" + type +
                    ", label=" + label +
                    ", order=" + order +
                    ", values=" + values +
                    ", showWhen=" + showWhen +
                    ", itemType=" + itemType +
                    ")"
            }
        }

        /**
         * FieldValue is one choice of an AuthField; order is 0 when absent.
         */
        class FieldValue {
            @SerializedName("value")
            var value: String? = null

            @SerializedName("order")
            var order: Int = 0

            @SerializedName("image")
            var image: String? = null
        }

        /**
         * Hint holds labels and an image URL for an item, each null when missing.
         */
        class Hint {
            @SerializedName("key_label")
            var keyLabel: String? = null

            @SerializedName("connector_label")
            var connectorLabel: String? = null

            @SerializedName("image_url")
            var imageUrl: String? = null
        }
    }
}
