/*
 * Bridges the Samsung Health data SDK to JavaScript as an Expo module. Status and permission
 * functions check the Android version, whether the app package is installed, and the granted read
 * or write permission sets. readDays turns six per-day aggregate queries into one map per calendar
 * day, and writeMeal inserts one Nutrition data point. All SDK calls share one lazily created
 * HealthDataStore. checkStatus saves a resolvable platform error in lastPlatformError so that a
 * later resolve call can act on it.
 */
package unnamed

import android.content.pm.PackageManager
import android.os.Build

import com.facebook.react.bridge.ReactApplicationContext
import com.samsung.android.sdk.health.data.HealthDataService
import com.samsung.android.sdk.health.data.HealthDataStore
import com.samsung.android.sdk.health.data.data.HealthDataPoint
import com.samsung.android.sdk.health.data.error.AuthorizationException
import com.samsung.android.sdk.health.data.error.HealthDataException
import com.samsung.android.sdk.health.data.error.ResolvablePlatformException
import com.samsung.android.sdk.health.data.permission.AccessType
import com.samsung.android.sdk.health.data.permission.Permission
import com.samsung.android.sdk.health.data.request.AggregateRequest
import com.samsung.android.sdk.health.data.request.DataType
import com.samsung.android.sdk.health.data.request.DataTypes
import com.samsung.android.sdk.health.data.request.LocalDateFilter
import com.samsung.android.sdk.health.data.request.LocalDateGroup
import com.samsung.android.sdk.health.data.request.LocalDateGroupUnit
import com.samsung.android.sdk.health.data.request.LocalTimeFilter
import com.samsung.android.sdk.health.data.request.LocalTimeGroup
import com.samsung.android.sdk.health.data.request.LocalTimeGroupUnit

import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import kotlin.math.roundToInt

/**
 * Samsung Health — reads daily summaries (steps / distance / calories /
 * exercise / sleep / resting HR) and writes individual meals as Nutrition
 * records.
 */
class SamsungHealthModule : Module() {

  override fun definition() = ModuleDefinition {
    Name("SamsungHealth")

    AsyncFunction("status") Coroutine { -> checkStatus() }

    AsyncFunction("isAuthorized") Coroutine { -> isAuthorized() }

    AsyncFunction("requestAccess") Coroutine { -> requestAccess() }

    // Returns "nothing" when no resolvable error has been saved. Returns "failed" when there is no
    // foreground activity or when resolve throws.
    AsyncFunction("resolve") Coroutine { ->
      val err = lastPlatformError ?: return@Coroutine "nothing"
      val activity = appContext.activityProvider?.currentActivity ?: return@Coroutine "failed"
      try {
        err.resolve(activity)
        "resolved"
      } catch (_: Throwable) {
        "failed"
      }
    }

    // Below Android Q an empty list comes back before any SDK call; writeMeal uses the same guard
    // and simply does nothing.
    AsyncFunction("readDays") Coroutine { days: Int ->
      if (!isAndroidQOrLater()) return@Coroutine emptyList<Map<String, Any?>>()
      readDays(days)
    }

    AsyncFunction("canWriteMeals") Coroutine { -> hasMealWrite() }

    AsyncFunction("requestMealWriting") Coroutine { -> requestMealWriting() }

    AsyncFunction("openSamsungHealth") Coroutine { -> HealthPermissionCoroutine(this@SamsungHealthModule, 3)() }

    AsyncFunction("writeMeal") Coroutine { meal: Map<String, Any?> ->
      if (!isAndroidQOrLater()) return@Coroutine
      writeMeal(meal)
    }
  }

  /**
   * isAuthorized treats access as granted only when every one of these five permissions is in the
   * granted set.
   */
  internal val readPermissions by lazy {
    setOf(
      Permission.of(DataTypes.STEPS, AccessType.READ),
      Permission.of(DataTypes.ACTIVITY_SUMMARY, AccessType.READ),
      Permission.of(DataTypes.EXERCISE, AccessType.READ),
      Permission.of(DataTypes.SLEEP, AccessType.READ),
      Permission.of(DataTypes.HEART_RATE, AccessType.READ),
    )
  }

  /**
   * Kept apart from the read set so meal writing can be asked for and checked on its own.
   */
  internal val writePermissions by lazy {
    setOf(
      Permission.of(DataTypes.NUTRITION, AccessType.WRITE),
    )
  }

  /**
   * Filled on the first getHealthDataStore call and reused afterwards.
   */
  private var healthStore: HealthDataStore? = null
  internal var lastPlatformError: ResolvablePlatformException? = null

  /**
   * Throws ReactContextLost once the React context is gone, so every path that touches the store
   * or the package manager can fail this way.
   */
  internal val reactContext: ReactApplicationContext
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  internal fun getHealthDataStore(): HealthDataStore {
    if (healthStore == null) {
      healthStore = HealthDataService.getStore(reactContext.applicationContext)
    }
    return healthStore!!
  }

  /**
   * getPackageInfo throws NameNotFoundException for a missing package, and that is the only
   * exception turned into false.
   */
  internal fun isSamsungHealthInstalled(): Boolean = try {
    reactContext.packageManager.getPackageInfo("com.sec.android.app.shealth", 0)
    true
  } catch (_: PackageManager.NameNotFoundException) {
    false
  }

  companion object {
    /**
     * Q is API level 29.
     */
    fun isAndroidQOrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
  }

  /**
   * Covers the last `days` calendar days up to today, oldest first. For days = 3 and today D,
   * start is D-2, the time filter runs from D-2 00:00 to D+1 00:00, and three maps are returned.
   * With days = 0, start falls after today and the list is empty.
   */
  private suspend fun readDays(days: Int): List<Map<String, Any?>> {
    val end = LocalDate.now()
    val start = end.minusDays((days - 1).toLong())
    val startTime = start.atStartOfDay()
    val endTime = end.plusDays(1).atStartOfDay()
    val timeFilter = LocalTimeFilter.of(startTime, endTime)
    val timeGroup = LocalTimeGroup.of(LocalTimeGroupUnit.DAILY, 1)
    val dateFilter = LocalDateFilter.of(start, end.plusDays(1))
    val dateGroup = LocalDateGroup.of(LocalDateGroupUnit.DAILY, 1)

    // Steps, distance and calories are grouped by local time, while exercise, sleep and heart rate
    // are grouped by local date. The casts are unchecked, and an empty map from runAggregate makes
    // that field null for every day.
    val steps = runAggregate(DataType.StepsType.TOTAL.requestBuilder.setLocalTimeFilterWithGroup(timeFilter, timeGroup).build()) as Map<LocalDate, Long>
    val distance = runAggregate(DataType.ActivitySummaryType.TOTAL_DISTANCE.requestBuilder.setLocalTimeFilterWithGroup(timeFilter, timeGroup).build()) as Map<LocalDate, Float>
    val calories = runAggregate(DataType.ActivitySummaryType.TOTAL_ACTIVE_CALORIES_BURNED.requestBuilder.setLocalTimeFilterWithGroup(timeFilter, timeGroup).build()) as Map<LocalDate, Float>
    val exercise = runAggregate(DataType.ExerciseType.TOTAL_DURATION.requestBuilder.setLocalDateFilterWithGroup(dateFilter, dateGroup).build()) as Map<LocalDate, Duration>
    val sleep = runAggregate(DataType.SleepType.TOTAL_DURATION.requestBuilder.setLocalDateFilterWithGroup(dateFilter, dateGroup).build()) as Map<LocalDate, Duration>
    val hr = runAggregate(DataType.HeartRateType.MIN.requestBuilder.setLocalDateFilterWithGroup(dateFilter, dateGroup).build()) as Map<LocalDate, Float>

    // A missing value, or one that is zero or below, becomes null; for example, 0 steps gives null
    // and 2345.6 m gives 2346. restingHr is the daily minimum heart rate, kept only within
    // 25..150.
    return (0 until days).map { i ->
      val date = start.plusDays(i.toLong())
      mapOf(
        "date" to date.toString(),
        "steps" to steps[date]?.toInt()?.takeIf { it > 0 },
        "distanceM" to distance[date]?.roundToInt()?.takeIf { it > 0 },
        "activeKcal" to calories[date]?.roundToInt()?.takeIf { it > 0 },
        "exerciseMinutes" to exercise[date]?.toMinutes()?.toInt()?.takeIf { it > 0 },
        "sleepMinutes" to sleep[date]?.toMinutes()?.toInt()?.takeIf { it > 0 },
        "restingHr" to hr[date]?.roundToInt()?.takeIf { it in 25..150 },
        "sources" to listOf("Samsung Health"),
      )
    }
  }

  private suspend fun writeMeal(meal: Map<String, Any?>) {
    // Missing or non-numeric nutrient fields become 0f.
    val v = { key: String -> (meal[key] as? Number)?.toFloat() ?: 0f }
    val zone = ZoneId.systemDefault()
    // "date" must be an ISO yyyy-MM-dd string; a missing or differently typed value throws.
    val day = LocalDate.parse(meal["date"] as String)
    val slot = meal["mealSlot"] as? String
    // Today → the real current time; past days keep their chosen slot with a sensible time.
    val dt: LocalDateTime = if (day == LocalDate.now(zone)) {
      LocalDateTime.now(zone)
    } else {
      // Any slot other than the three named ones, including null, is placed at 15:30.
      val time = when (slot) {
        "breakfast" -> LocalTime.of(8, 0)
        "lunch" -> LocalTime.of(13, 0)
        "dinner" -> LocalTime.of(19, 0)
        else -> LocalTime.of(15, 30)
      }
      day.atTime(time)
    }
    // For example, a past-day snack lands at 15:30, and hour 15 gives AFTERNOON_SNACK. The same
    // snack logged today at 09:10 gives MORNING_SNACK.
    val mealType = when (slot) {
      "breakfast" -> DataType.NutritionType.MealType.BREAKFAST
      "lunch" -> DataType.NutritionType.MealType.LUNCH
      "dinner" -> DataType.NutritionType.MealType.DINNER
      // Snacks are bucketed by the hour of day.
      else -> if (dt.hour < 12) DataType.NutritionType.MealType.MORNING_SNACK
              else if (dt.hour < 17) DataType.NutritionType.MealType.AFTERNOON_SNACK
              else DataType.NutritionType.MealType.EVENING_SNACK
    }
    // The offset is looked up for this exact local time, so past days use their own
    // daylight-saving rules. "id" must be a string and becomes the client data id. The title falls
    // back to "Food" and is cut to 100 characters.
    val point = HealthDataPoint.builder()
      .setLocalStartTime(dt, zone.rules.getOffset(dt))
      .setClientDataId(meal["id"] as String)
      .addFieldData(DataType.NutritionType.MEAL_TYPE, mealType)
      .addFieldData(DataType.NutritionType.TITLE, (meal["name"] as? String ?: "Food").take(100))
      .addFieldData(DataType.NutritionType.CALORIES, v("calories"))
      .addFieldData(DataType.NutritionType.PROTEIN, v("protein"))
      .addFieldData(DataType.NutritionType.CARBOHYDRATE, v("carbs"))
      .addFieldData(DataType.NutritionType.TOTAL_FAT, v("fat"))
      .build()
    getHealthDataStore().insertData(
      DataTypes.NUTRITION.insertDataRequestBuilder.addData(point).build()
    )
  }

  /**
   * A successful permission query counts as "ready", whatever was granted. Resolvable errors map
   * 3000, 3001 and 3002 to fixed states and anything else to "setup". Other SDK errors give
   * "unapproved" for 1002, 2003 and 2004, and otherwise still give "ready".
   */
  internal suspend fun checkStatus(): String {
    if (!isAndroidQOrLater()) return "unsupported"
    if (!isSamsungHealthInstalled()) return "not-installed"
    return try {
      getHealthDataStore().getGrantedPermissions(readPermissions)
      "ready"
    } catch (e: ResolvablePlatformException) {
      lastPlatformError = e
      when (e.errorCode) {
        3000 -> "not-installed"
        3001 -> "update"
        3002 -> "disabled"
        else -> "setup"
      }
    } catch (e: HealthDataException) {
      when (e.errorCode) {
        1002, 2003, 2004 -> "unapproved"
        else -> "ready"
      }
    }
  }

  /**
   * Any failure, including a lost context, reads as not authorized.
   */
  private suspend fun isAuthorized(): Boolean {
    if (!isAndroidQOrLater() || !isSamsungHealthInstalled()) return false
    return try {
      val granted = getHealthDataStore().getGrantedPermissions(readPermissions)
      granted.containsAll(readPermissions)
    } catch (_: Throwable) {
      false
    }
  }

  private suspend fun hasMealWrite(): Boolean {
    if (!isAndroidQOrLater() || !isSamsungHealthInstalled()) return false
    return try {
      getHealthDataStore().getGrantedPermissions(writePermissions).containsAll(writePermissions)
    } catch (_: Throwable) {
      false
    }
  }

  /**
   * Re-queries after the permission dialog, so the result reflects what was actually granted.
   */
  private suspend fun requestMealWriting(): Boolean {
    if (!isAndroidQOrLater() || !isSamsungHealthInstalled()) return false
    return try {
      val activity = appContext.activityProvider?.currentActivity
        ?: throw Exceptions.MissingActivity()
      getHealthDataStore().requestPermissions(writePermissions, activity)
      hasMealWrite()
    } catch (e: Throwable) {
      false
    }
  }

  /**
   * Reports "granted" once requestPermissions returns without throwing; isAuthorized is the call
   * that compares the granted set.
   */
  private suspend fun requestAccess(): String {
    if (!isAndroidQOrLater()) return "unsupported"
    if (!isSamsungHealthInstalled()) return "not-installed"
    return try {
      val activity = appContext.activityProvider?.currentActivity
        ?: throw Exceptions.MissingActivity()
      getHealthDataStore().requestPermissions(readPermissions, activity)
      "granted"
    } catch (e: ResolvablePlatformException) {
      // A resolvable error with a resolution gives "denied" and one without gives "failed"; this
      // path does not store the error for resolve.
      if (e.hasResolution) "denied" else "failed"
    } catch (e: HealthDataException) {
      if (e.errorCode == 2000) "unapproved" else "failed"
    } catch (_: Throwable) {
      "failed"
    }
  }

  /**
   * Builds a user-facing sentence for each handled code. Unknown codes use the SDK message when
   * there is one, or a generic sentence with the code.
   */
  internal fun describeError(e: HealthDataException): String = when (e.errorCode) {
    3000 -> "Samsung Health isn’t installed on this phone."
    3001 -> "Samsung Health needs an update first."
    3002 -> "Samsung Health is turned off on this phone."
    3003 -> "Open Samsung Health and finish setting it up first."
    2000 -> "Harbor Fitness isn’t allowed to use Samsung Health yet."
    1002, 2003, 2004 -> "Samsung Health doesn’t allow this yet (code ${e.errorCode}). Please try again later."
    else -> e.errorMessage ?: "Samsung Health couldn’t be read (code ${e.errorCode})."
  }

  /**
   * Keys each bucket by the local date of its start time and drops buckets with a null value. If
   * two buckets share a date, toMap keeps the later one. Authorization failures and code 2000
   * yield an empty map, so readDays returns nulls instead of failing. Resolvable and other SDK
   * errors propagate to the JavaScript promise.
   */
  private suspend fun runAggregate(request: AggregateRequest<*>): Any {
    return try {
      val response = getHealthDataStore().aggregateData(request)
      response.dataList
        .mapNotNull { aggregate ->
          val value = aggregate.value ?: return@mapNotNull null
          aggregate.startLocalDateTime.toLocalDate() to value
        }
        .toMap()
    } catch (_: AuthorizationException) {
      emptyMap<LocalDate, Any>()
    } catch (e: ResolvablePlatformException) {
      throw e
    } catch (e: HealthDataException) {
      if (e.errorCode == 2000) emptyMap<LocalDate, Any>() else throw e
    }
  }

}
