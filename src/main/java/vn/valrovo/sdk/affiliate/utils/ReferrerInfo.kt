/*
 * Holds the attribution fields parsed from an install referrer, together with the raw referrer
 * string, and flattens them into an event-parameter map.
 */
package vn.valrovo.sdk.affiliate.utils

data class ReferrerInfo(
    val clickId: String?,
    val campaignId: String?,
    val publisherId: String?,
    val publisherName: String?,
    val dealerId: String?,
    val dealerName: String?,
    val rawReferrer: String?
) {
    // Chuyển đổi sang Map
    fun toParamMap(): Map<String, Any> {
        // Null fields are replaced so that every value in the map is non-null. Four fixed entries
        // mark the event as an install-referrer attribution. The property publisherId is emitted
        // under the key "publisher_id".
        return mapOf(
            "click_id" to (clickId ?: ""),
            "campaign_id" to (campaignId ?: ""),
            "publisher_id" to (publisherId ?: ""),
            "publisher_name" to (publisherName ?: ""),
            "dealer_id" to (dealerId ?: ""),
            "dealer_name" to (dealerName ?: ""),
            "is_first_launch" to true,
            "af_status" to "Install Referrer",
            "media_source" to "install_referrer",
            "install_referrer" to (rawReferrer ?: "")
        )
    }
}
