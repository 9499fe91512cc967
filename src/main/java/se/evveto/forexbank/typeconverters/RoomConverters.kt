/*
 * Lets Room store an IntArray column as a JSON array string and read it back, using Moshi with the
 * Kotlin adapter factory; each call builds a fresh Moshi instance.
 */
package se.evveto.forexbank.typeconverters

import androidx.room.TypeConverter

import com.squareup.moshi.KotlinJsonAdapterFactory
import com.squareup.moshi.Moshi

import java.io.IOException

class RoomConverters {
    companion object {
        @TypeConverter
        @JvmStatic
        fun fromIntArray(value: IntArray): String =
            Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .build()
                .adapter(IntArray::class.java)
                .toJson(value)

        /**
         * fromJson is nullable, hence the IntArray? return, and Moshi throws on text that is not a
         * JSON int array.
         */
        @TypeConverter
        @JvmStatic
        @Throws(IOException::class)
        fun toIntArray(value: String): IntArray? =
            Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .build()
                .adapter(IntArray::class.java)
                .fromJson(value)
    }
}
