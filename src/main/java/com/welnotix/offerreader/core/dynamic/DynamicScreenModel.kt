package com.welnotix.offerreader.core.dynamic

import com.google.gson.annotations.SerializedName

/**
 * Representa UM template de reconhecimento de um app de rideshare/delivery
 * (Uber, 99Pop, InDrive, etc).
 */
data class DynamicScreenModel(
    @SerializedName("id")               val id: String,
    @SerializedName("platform")         val platform: String,       // "Uber", "99Pop", "InDrive"
    @SerializedName("model_name")       val modelName: String,
    @SerializedName("reference_image_url") val referenceImageUrl: String? = null,
    @SerializedName("identified_fields") val identifiedFields: List<String> = emptyList(),
    @SerializedName("rules")            val rules: ScreenModelRules,
    @SerializedName("version")          val version: Int = 1,
    @SerializedName("is_active")        val isActive: Boolean = true
)
