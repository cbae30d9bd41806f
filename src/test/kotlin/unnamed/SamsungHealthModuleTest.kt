package unnamed

import android.content.Intent
import com.samsung.android.sdk.health.data.permission.AccessType
import com.samsung.android.sdk.health.data.request.DataType
import com.samsung.android.sdk.health.data.request.DataType.NutritionType
import com.samsung.android.sdk.health.data.request.DataTypes
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SamsungHealthModuleTest {
  private fun days(phone: Phone, n: Int) = phone.call("readDays", n) as List<Map<String, Any?>>

  private fun meal(phone: Phone, vararg entries: Pair<String, Any?>) = runBlocking {
    phone.grant(DataTypes.NUTRITION, access = AccessType.WRITE)
    phone.call("writeMeal", mapOf("id" to "m1", *entries))
    phone.store.points.getValue(DataTypes.NUTRITION).last()
  }

  @Test
  fun statusIsReadyWithTheAppInstalled() = assertEquals("ready", Phone().call("status"))

  @Test
  fun requestAccessGrantsEveryReadPermission() {
    val phone = Phone()
    assertEquals(false, phone.call("isAuthorized"))
    assertEquals("granted", phone.call("requestAccess"))
    assertEquals(true, phone.call("isAuthorized"))
  }

  @Test
  fun resolveRetriesTheErrorThatStatusStored() {
    val phone = Phone(enabled = false)
    assertEquals("nothing", phone.call("resolve"))
    assertEquals("disabled", phone.call("status"))
    assertEquals("resolved", phone.call("resolve"))
    val started = shadowOf(phone.activity).nextStartedActivity
    assertEquals(SHEALTH, started.data!!.schemeSpecificPart)
  }

  @Test
  fun readDaysGivesOneMapADayOldestFirst() {
    val phone = Phone()
    phone.grant(*Phone.READ_TYPES)
    phone.record(DataTypes.STEPS, 0, DataType.StepsType.TOTAL, 4000L)
    phone.record(DataTypes.STEPS, 0, DataType.StepsType.TOTAL, 200L)
    phone.record(DataTypes.ACTIVITY_SUMMARY, 1, DataType.ActivitySummaryType.TOTAL_DISTANCE, 3200.4f)
    phone.record(DataTypes.ACTIVITY_SUMMARY, 1, DataType.ActivitySummaryType.TOTAL_ACTIVE_CALORIES_BURNED, 310.6f)
    phone.record(DataTypes.EXERCISE, 1, DataType.ExerciseType.TOTAL_DURATION, Duration.ofMinutes(45))
    phone.record(DataTypes.SLEEP, 0, DataType.SleepType.TOTAL_DURATION, Duration.ofMinutes(420))
    phone.record(DataTypes.HEART_RATE, 0, DataType.HeartRateType.MIN, 61f)
    phone.record(DataTypes.HEART_RATE, 0, DataType.HeartRateType.MIN, 58f)
    val today = LocalDate.now()
    assertEquals(
      listOf(
        mapOf("date" to today.minusDays(1).toString(), "steps" to null, "distanceM" to 3200, "activeKcal" to 311,
          "exerciseMinutes" to 45, "sleepMinutes" to null, "restingHr" to null, "sources" to listOf("Samsung Health")),
        mapOf("date" to today.toString(), "steps" to 4200, "distanceM" to null, "activeKcal" to null,
          "exerciseMinutes" to null, "sleepMinutes" to 420, "restingHr" to 58, "sources" to listOf("Samsung Health")),
      ),
      days(phone, 2),
    )
  }

  @Test
  fun mealWritingIsAskedForThenGranted() {
    val phone = Phone()
    assertEquals(false, phone.call("canWriteMeals"))
    assertEquals(true, phone.call("requestMealWriting"))
    assertEquals(true, phone.call("canWriteMeals"))
  }

  @Test
  fun writeMealWritesOneNutritionRecord() {
    val point = meal(Phone(), "date" to "2026-01-05", "mealSlot" to "breakfast", "name" to "Oats", "calories" to 350,
      "protein" to 12.5, "carbs" to 60, "fat" to 7)
    assertEquals(LocalDate.parse("2026-01-05").atTime(8, 0), point.localStartTime)
    assertEquals("m1", point.clientDataId)
    assertEquals(NutritionType.MealType.BREAKFAST, point.getValue(NutritionType.MEAL_TYPE))
    assertEquals("Oats", point.getValue(NutritionType.TITLE))
    assertEquals(listOf(350f, 12.5f, 60f, 7f), listOf(NutritionType.CALORIES, NutritionType.PROTEIN, NutritionType.CARBOHYDRATE, NutritionType.TOTAL_FAT).map { point.getValue(it) })
  }

  @Test
  fun statusFollowsTheAppsState() {
    assertEquals("not-installed", Phone(installed = false).call("status"))
    assertEquals("not-installed", Phone(installed = false).call("requestAccess"))
  }

  @Test
  fun isAuthorizedNeedsEveryReadPermission() {
    val phone = Phone()
    phone.grant(DataTypes.STEPS, DataTypes.SLEEP)
    assertEquals(false, phone.call("isAuthorized"))
  }

  @Test
  fun readDaysKeepsItsWindowAndNullsWhatItCannotTrust() {
    val phone = Phone()
    phone.grant(DataTypes.STEPS, DataTypes.HEART_RATE)
    phone.record(DataTypes.STEPS, 3, DataType.StepsType.TOTAL, 900L)
    phone.record(DataTypes.STEPS, -1, DataType.StepsType.TOTAL, 900L)
    phone.record(DataTypes.STEPS, 1, DataType.StepsType.TOTAL, 0L)
    phone.record(DataTypes.HEART_RATE, 2, DataType.HeartRateType.MIN, 20f)
    phone.record(DataTypes.HEART_RATE, 1, DataType.HeartRateType.MIN, 151f)
    phone.record(DataTypes.SLEEP, 1, DataType.SleepType.TOTAL_DURATION, Duration.ofMinutes(400))
    val result = days(phone, 3)
    assertEquals((2L downTo 0L).map { LocalDate.now().minusDays(it).toString() }, result.map { it["date"] })
    assertEquals(listOf(null, null, null), result.map { it["steps"] })
    assertEquals(listOf(null, null, null), result.map { it["restingHr"] })
    assertEquals(listOf(null, null, null), result.map { it["sleepMinutes"] })
  }

  @Test
  fun writeMealFillsInWhatTheMealLeavesOut() {
    val past = "2026-01-05"
    assertEquals(NutritionType.MealType.LUNCH, meal(Phone(), "date" to past, "mealSlot" to "lunch").getValue(NutritionType.MEAL_TYPE))
    val snack = meal(Phone(), "date" to past, "name" to "x".repeat(150))
    assertEquals(NutritionType.MealType.AFTERNOON_SNACK, snack.getValue(NutritionType.MEAL_TYPE))
    assertEquals(100, snack.getValue(NutritionType.TITLE)!!.length)
    assertEquals(0f, snack.getValue(NutritionType.CALORIES))
  }

  @Test
  fun aRequestNeedsACurrentActivity() {
    val phone = Phone()
    phone.host.currentActivity = null
    assertEquals("failed", phone.call("requestAccess"))
    assertEquals(false, phone.call("requestMealWriting"))
    assertNull(shadowOf(phone.app).nextStartedActivity)
  }
}
