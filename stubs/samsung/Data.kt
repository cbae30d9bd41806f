// Stand-in for the Samsung Health Data SDK's data points and responses (see HealthDataStore.kt).
package com.samsung.android.sdk.health.data.data

import com.samsung.android.sdk.health.data.request.Field
import java.time.LocalDateTime
import java.time.ZoneOffset

class HealthDataPoint(
  val localStartTime: LocalDateTime,
  val zoneOffset: ZoneOffset?,
  val clientDataId: String?,
  private val values: Map<Field<*>, Any?>,
) {
  @Suppress("UNCHECKED_CAST")
  fun <T> getValue(field: Field<T>): T? = values[field] as T?

  class Builder {
    private var localStartTime = LocalDateTime.now()
    private var zoneOffset: ZoneOffset? = null
    private var clientDataId: String? = null
    private val values = mutableMapOf<Field<*>, Any?>()

    fun setLocalStartTime(time: LocalDateTime, offset: ZoneOffset?) = apply {
      localStartTime = time
      zoneOffset = offset
    }

    fun setClientDataId(id: String) = apply { clientDataId = id }

    fun <T> addFieldData(field: Field<T>, value: T) = apply { values[field] = value }

    fun build() = HealthDataPoint(localStartTime, zoneOffset, clientDataId, values.toMap())
  }

  companion object {
    fun builder() = Builder()
  }
}

class AggregatedData<T>(val startLocalDateTime: LocalDateTime, val value: T?)

class DataResponse<T>(val dataList: List<T>)
