// Stand-in for the Samsung Health Data SDK's data points and responses (see HealthDataStore.kt).
package com.samsung.android.sdk.health.data.data

import com.samsung.android.sdk.health.data.request.Field
import java.time.LocalDateTime
import java.time.ZoneOffset

/** A point and its own builder. */
class HealthDataPoint {
  var localStartTime: LocalDateTime = LocalDateTime.now()
  var clientDataId: String? = null
  private val values = mutableMapOf<Field<*>, Any?>()

  @Suppress("UNCHECKED_CAST")
  fun <T> getValue(field: Field<T>): T? = values[field] as T?

  fun setLocalStartTime(time: LocalDateTime, offset: ZoneOffset?) = apply { localStartTime = time }

  fun setClientDataId(id: String) = apply { clientDataId = id }

  fun <T> addFieldData(field: Field<T>, value: T) = apply { values[field] = value }

  fun build() = this

  companion object {
    fun builder() = HealthDataPoint()
  }
}

class AggregatedData<T>(val startLocalDateTime: LocalDateTime, val value: T?)

class DataResponse<T>(val dataList: List<T>)
