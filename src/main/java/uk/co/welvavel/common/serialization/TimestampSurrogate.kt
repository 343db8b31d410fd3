package uk.co.welvavel.common.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialization of Timestamp.
 */
@SerialName("Timestamp")
@Serializable
internal class TimestampSurrogate(
    val seconds: Long,
    val nanoseconds: Int
)
