package uk.co.welvavel.common.serialization

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serialization of Date
 * as a "dd/MM/yyyy HH:mm:ss.SSS" string.
 */
object DateSerializer : KSerializer<Date> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Date", PrimitiveKind.STRING)
    /**
     * Locale.ROOT fixes digits and separators regardless of device locale; the formatter uses the
     * default time zone, so a string read under another zone gives a different instant. A
     * SimpleDateFormat is not thread-safe, so each use gets its own.
     */
    private val df get() = SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.ROOT)

    override fun serialize(encoder: Encoder, value: Date) {
        val timeString = df.format(value)
        encoder.encodeString(timeString)
    }

    override fun deserialize(decoder: Decoder): Date {
        val timeString = decoder.decodeString()
        // An unparsable string makes parse throw rather than return null.
        return df.parse(timeString) ?: throw SerializationException("Unable to deserialize date")
    }
}
