// Stand-in for the Samsung Health Data SDK's data types and requests (see HealthDataStore.kt).
package com.samsung.android.sdk.health.data.request

import com.samsung.android.sdk.health.data.data.HealthDataPoint
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime

open class Field<T>(val name: String)

/** An aggregate over a data type's points; a point feeds it with a value under this operation. */
class AggregateOperation<T>(val dataType: DataType, name: String, val combine: (T, T) -> T) : Field<T>(name) {
  val requestBuilder get() = AggregateRequest.Builder(this)
}

sealed class DataType(val name: String) {
  val insertDataRequestBuilder get() = InsertDataRequest.Builder(this)

  object StepsType : DataType("Steps") {
    val TOTAL = AggregateOperation<Long>(this, "TOTAL") { a, b -> a + b }
  }

  object ActivitySummaryType : DataType("ActivitySummary") {
    val TOTAL_DISTANCE = AggregateOperation<Float>(this, "TOTAL_DISTANCE") { a, b -> a + b }
    val TOTAL_ACTIVE_CALORIES_BURNED = AggregateOperation<Float>(this, "TOTAL_ACTIVE_CALORIES_BURNED") { a, b -> a + b }
  }

  object ExerciseType : DataType("Exercise") {
    val TOTAL_DURATION = AggregateOperation<Duration>(this, "TOTAL_DURATION", Duration::plus)
  }

  object SleepType : DataType("Sleep") {
    val TOTAL_DURATION = AggregateOperation<Duration>(this, "TOTAL_DURATION", Duration::plus)
  }

  object HeartRateType : DataType("HeartRate") {
    val MIN = AggregateOperation<Float>(this, "MIN") { a, b -> minOf(a, b) }
  }

  object NutritionType : DataType("Nutrition") {
    enum class MealType { BREAKFAST, LUNCH, DINNER, MORNING_SNACK, AFTERNOON_SNACK, EVENING_SNACK }

    val MEAL_TYPE = Field<MealType>("MEAL_TYPE")
    val TITLE = Field<String>("TITLE")
    val CALORIES = Field<Float>("CALORIES")
    val PROTEIN = Field<Float>("PROTEIN")
    val CARBOHYDRATE = Field<Float>("CARBOHYDRATE")
    val TOTAL_FAT = Field<Float>("TOTAL_FAT")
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

class InsertDataRequest(val dataType: DataType, val points: List<HealthDataPoint>) {
  class Builder(private val dataType: DataType) {
    private val points = mutableListOf<HealthDataPoint>()

    fun addData(point: HealthDataPoint) = apply { points += point }

    fun build() = InsertDataRequest(dataType, points.toList())
  }
}

/** Aggregates `operation` over [start, end) in groups of `days` days. */
class AggregateRequest<T>(val operation: AggregateOperation<T>, val start: LocalDateTime, val end: LocalDateTime, val days: Long) {
  class Builder<T>(private val operation: AggregateOperation<T>) {
    private lateinit var request: AggregateRequest<T>

    fun setLocalTimeFilterWithGroup(filter: LocalTimeFilter, group: LocalTimeGroup) = apply {
      request = AggregateRequest(operation, filter.start, filter.end, group.multiple.toLong())
    }

    fun setLocalDateFilterWithGroup(filter: LocalDateFilter, group: LocalDateGroup) = apply {
      request = AggregateRequest(operation, filter.start.atStartOfDay(), filter.end.atStartOfDay(), group.multiple.toLong())
    }

    fun build() = request
  }
}

class Filter<T>(val start: T, val end: T) {
  companion object {
    fun <T> of(start: T, end: T) = Filter(start, end)
  }
}

enum class GroupUnit { DAILY }

class Group(val unit: GroupUnit, val multiple: Int) {
  companion object {
    fun of(unit: GroupUnit, multiple: Int) = Group(unit, multiple)
  }
}

typealias LocalTimeFilter = Filter<LocalDateTime>
typealias LocalDateFilter = Filter<LocalDate>
typealias LocalTimeGroup = Group
typealias LocalDateGroup = Group
typealias LocalTimeGroupUnit = GroupUnit
typealias LocalDateGroupUnit = GroupUnit
