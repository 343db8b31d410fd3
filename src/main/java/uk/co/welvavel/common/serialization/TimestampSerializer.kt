/*
 * Encodes a Firebase Timestamp as a TimestampSurrogate holding its seconds and nanoseconds, and
 * rebuilds the Timestamp from those two fields when decoding.
 */
package uk.co.welvavel.common.serialization

import com.google.firebase.Timestamp
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * As Firebase timestamp is not serializable itself, it is serialized through a surrogate.
 */
object TimestampSerializer : KSerializer<Timestamp> {

    /**
     * Reusing the surrogate's descriptor gives the encoded form the same structure and field names
     * as the surrogate.
     */
    override val descriptor: SerialDescriptor = TimestampSurrogate.serializer().descriptor

    override fun serialize(encoder: Encoder, value: Timestamp) {
        val surrogate = TimestampSurrogate(value.seconds, value.nanoseconds)
        encoder.encodeSerializableValue(TimestampSurrogate.serializer(), surrogate)
    }

    override fun deserialize(decoder: Decoder): Timestamp {
        // Fields decode by the surrogate's names, so a payload lacking either field fails inside
        // the surrogate's serializer.
        val surrogate = decoder.decodeSerializableValue(TimestampSurrogate.serializer())
        return Timestamp(surrogate.seconds, surrogate.nanoseconds)
    }
}
