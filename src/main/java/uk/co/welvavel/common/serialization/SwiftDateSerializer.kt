/*
 * Converts a Date to and from a double that counts seconds offset by a fixed constant, and keeps
 * milliseconds as the fraction.
 */
package uk.co.welvavel.common.serialization

import android.util.Log
import java.util.Date
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serialization of Date
 * uses swift encoding/decoding rules.
 */
object SwiftDateSerializer  : KSerializer<Date> {
    /**
     * Example: a Date of 978307200000 ms encodes as 0.0, and 1.5 decodes to 978307201500 ms.
     */
    private const val swiftDateEpoch_s: Double = 978307200.0
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Date", PrimitiveKind.DOUBLE)

    override fun serialize(encoder: Encoder, value: Date) {
        val swiftDate = value.time / 1000.0 - swiftDateEpoch_s
        encoder.encodeDouble(swiftDate)
    }

    override fun deserialize(decoder: Decoder): Date {
        val d = try {
             decoder.decodeDouble()
        }
        catch (e: java.lang.Exception) {
            // A value that cannot be decoded as a double becomes 0.0, so decoding returns the
            // instant at the offset itself instead of throwing.
            Log.w("SwiftDateSerializer", "Unable to decode swift date: $e")
            0.0
        }
        return Date(((d + swiftDateEpoch_s)*1000).toLong())
    }
}
