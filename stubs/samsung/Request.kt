// Stand-in for the Samsung Health Data SDK's data types and requests (see HealthDataStore.kt).
package com.samsung.android.sdk.health.data.request

import com.samsung.android.sdk.health.data.data.HealthDataPoint
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime

open class Field<T>

/** An aggregate over a data type's points; a point feeds it with a value under this operation. */
class AggregateOperation<T>(val dataType: DataType, val combine: (T, T) -> T) : Field<T>() {
  val requestBuilder get() = AggregateRequest(this)
}

sealed class DataType {
  val insertDataRequestBuilder get() = InsertDataRequest(this)

  data object StepsType : DataType() {
    val TOTAL = AggregateOperation<Long>(this) { a, b -> a + b }
  }

  data object ActivitySummaryType : DataType() {
    val TOTAL_DISTANCE = AggregateOperation<Float>(this) { a, b -> a + b }
    val TOTAL_ACTIVE_CALORIES_BURNED = AggregateOperation<Float>(this) { a, b -> a + b }
  }

  data object ExerciseType : DataType() {
    val TOTAL_DURATION = AggregateOperation<Duration>(this, Duration::plus)
  }

  data object SleepType : DataType() {
    val TOTAL_DURATION = AggregateOperation<Duration>(this, Duration::plus)
  }

  data object HeartRateType : DataType() {
    val MIN = AggregateOperation<Float>(this) { a, b -> minOf(a, b) }
  }

  data object NutritionType : DataType() {
    enum class MealType { BREAKFAST, LUNCH, DINNER, MORNING_SNACK, AFTERNOON_SNACK, EVENING_SNACK }

    val MEAL_TYPE = Field<MealType>()
    val TITLE = Field<String>()
    val CALORIES = Field<Float>()
    val PROTEIN = Field<Float>()
    val CARBOHYDRATE = Field<Float>()
    val TOTAL_FAT = Field<Float>()
  }
}

object DataTypes {
  val STEPS = DataType.StepsType
  val ACTIVITY_SUMMARY = DataType.ActivitySummaryType
  val EXERCISE = DataType.ExerciseType
  val SLEEP = DataType.SleepType
  val HEART_RATE = DataType.HeartRateType
  val NUTRITION = DataType.NutritionType
}

class InsertDataRequest(val dataType: DataType) {
  val points = mutableListOf<HealthDataPoint>()

  fun addData(point: HealthDataPoint) = apply { points += point }

  fun build() = this
}

/** Aggregates `operation` over the filter's range in groups of `days` days. */
class AggregateRequest<T>(val operation: AggregateOperation<T>) {
  lateinit var filter: Filter
  var days = 1L

  fun setLocalTimeFilterWithGroup(filter: Filter, group: Group) = apply {
    this.filter = filter
    days = group.days
  }

  fun setLocalDateFilterWithGroup(filter: Filter, group: Group) = setLocalTimeFilterWithGroup(filter, group)

  fun build() = this
}

class Filter(val start: LocalDateTime, val end: LocalDateTime)

object LocalTimeFilter {
  fun of(start: LocalDateTime, end: LocalDateTime) = Filter(start, end)
}

object LocalDateFilter {
  fun of(start: LocalDate, end: LocalDate) = Filter(start.atStartOfDay(), end.atStartOfDay())
}

class Group(val days: Long)

enum class LocalTimeGroupUnit(val days: Long) { DAILY(1) }

enum class LocalDateGroupUnit(val days: Long) { DAILY(1) }

object LocalTimeGroup {
  fun of(unit: LocalTimeGroupUnit, multiple: Int) = Group(unit.days * multiple)
}

object LocalDateGroup {
  fun of(unit: LocalDateGroupUnit, multiple: Int) = Group(unit.days * multiple)
}
