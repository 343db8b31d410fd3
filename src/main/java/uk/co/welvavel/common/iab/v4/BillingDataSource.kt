package uk.co.welvavel.common.iab.v4

/// The maximum delay between reconnect attempts after a service disconnect.
private const val RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15 * 60 * 1000L   // 15 minutes

/// The time to wait before starting a service reconnection attempt.
private const val RECONNECT_TIMER_START_MILLISECONDS = 1000L

/// This is the amount of time an SkuDetails is valid for.
private const val SKU_DETAILS_REQUERY_TIME = 4 * 60 * 60 * 1000L     // 4 hours
