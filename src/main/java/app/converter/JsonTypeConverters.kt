/*
 * Serializes Money and lists of ConversionPart to JSON text with one shared Gson instance and
 * parses that text back, so Room can keep these values in string columns; a null value becomes
 * null in both directions.
 */
package app.converter

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import vn.valrovo.sdk.affiliate.model.ConversionPart
import vn.valrovo.sdk.affiliate.model.Money

/**
 * TypeConverter for Room database to handle Gson serialization
 * Converts Money and lists of ConversionPart to and from JSON
 */
class JsonTypeConverters {
    private val gson = Gson()

    @TypeConverter
    fun moneyToJson(money: Money?): String? {
        return money?.let { gson.toJson(it) }
    }

    @TypeConverter
    fun jsonToMoney(json: String?): Money? {
        return json?.let {
            try {
                gson.fromJson(it, Money::class.java)
            } catch (e: Exception) {
                null
            }
        }
    }

    @TypeConverter
    fun conversionPartsToJson(conversionParts: List<ConversionPart>?): String? {
        return conversionParts?.let { gson.toJson(it) }
    }

    @TypeConverter
    fun jsonToConversionParts(json: String?): List<ConversionPart>? {
        return json?.let {
            try {
                // An anonymous TypeToken subclass keeps the generic element type so Gson builds
                // ConversionPart elements; a parse failure such as malformed JSON yields null
                // instead of throwing, just as jsonToMoney does.
                val type = object : TypeToken<List<ConversionPart>>() {}.type
                gson.fromJson<List<ConversionPart>>(it, type)
            } catch (e: Exception) {
                null
            }
        }
    }
}
