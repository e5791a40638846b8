/*
 * Each row keeps a complete copy of a conversion payload together with its retry bookkeeping.
 * Money amounts and the list of parts go into TEXT columns through type converters. The id is left
 * at 0 so Room assigns it, and createdAt defaults to the time the entity is constructed.
 */
package vn.valrovo.sdk.affiliate.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import vn.valrovo.sdk.affiliate.model.ConversionPart
import vn.valrovo.sdk.affiliate.model.Money

/**
 * Entity class representing a failed conversion in the database.
 * When a conversion fails, it will be stored in this entity in the database
 * so it can be retried later.
 */
@Entity(tableName = "failed_conversions")
data class FailedConversionEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    
    val clickId: String,
    val campaignId: String,
    val action: String,
    val orderId: String,
    val orderName: String?,
    val actionTime: Long?,
    val totalDiscount: Money?,
    val totalSaleAmount: Money?,
    val totalCommission: Money?,
    val clientIp: String?,
    val userAgent: String?,
    val conversionParts: List<ConversionPart>?,
    
    val createdAt: Long = System.currentTimeMillis(),

    // Retry mechanism
    val retryCount: Int = 0,
    val lastRetryTime: Long? = null,
) {
    /**
     * This overrides the data-class default so the printed label is FailedConversion rather than
     * the class name. Any new property needs to be added here by hand.
     */
    override fun toString(): String =
        "FailedConversion(id=$id, clickId=$clickId, campaignId=$campaignId, action=$action, " +
            "orderId=$orderId, orderName=$orderName, actionTime=$actionTime, " +
            "totalDiscount=$totalDiscount, totalSaleAmount=$totalSaleAmount, " +
            "totalCommission=$totalCommission, clientIp=$clientIp, userAgent=$userAgent, " +
            "conversionParts=$conversionParts, createdAt=$createdAt, retryCount=$retryCount, " +
            "lastRetryTime=$lastRetryTime)"
}
