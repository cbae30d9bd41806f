/*
 * Tests the module's functions through the Expo host on Robolectric phones. Each test seeds the
 * in-memory store with points and grants, then reads back results, the store's nutrition list and
 * started activities. The tests cover status, authorization, the error that resolve retries, the
 * daily read with what it refuses, and meal writing with its defaults.
 */
package unnamed

import com.samsung.android.sdk.health.data.permission.AccessType
import com.samsung.android.sdk.health.data.request.DataType
import com.samsung.android.sdk.health.data.request.DataType.NutritionType
import com.samsung.android.sdk.health.data.request.DataTypes
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SamsungHealthModuleTest {
  private fun days(phone: Phone, n: Int) = phone.call("readDays", n) as List<Map<String, Any?>>

  /**
   * Grants write access first, as the store refuses inserts without it, then returns the newest
   * nutrition point.
   */
  private fun meal(vararg entries: Pair<String, Any?>) = Phone().run {
    grant(DataTypes.NUTRITION, access = AccessType.WRITE)
    call("writeMeal", mapOf("id" to "m1", "date" to "2026-01-05", *entries))
    store.points.getValue(DataTypes.NUTRITION).last()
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

  /**
   * resolve has nothing after the failed request, but after status reports disabled it starts the
   * settings intent carried by the store's error.
   */
  @Test
  fun resolveRetriesTheErrorThatStatusStored() {
    val phone = Phone(enabled = false)
    assertEquals(false, phone.call("requestMealWriting"))
    assertEquals("nothing", phone.call("resolve"))
    assertEquals("disabled", phone.call("status"))
    assertEquals("resolved", phone.call("resolve"))
    assertEquals(SHEALTH, shadowOf(phone.activity).nextStartedActivity.data?.schemeSpecificPart)
  }

  /**
   * Today's two step points sum to 4200, and the lower heart rate, 58, wins; yesterday's 3200.4 m
   * comes back as 3200. Days come oldest first, hence yesterday before today.
   */
  @Test
  fun readDaysGivesOneMapADayOldestFirst() {
    val phone = Phone()
    phone.call("requestAccess")
    phone.record(0, DataType.StepsType.TOTAL, 4000L)
    phone.record(0, DataType.StepsType.TOTAL, 200L)
    phone.record(1, DataType.ActivitySummaryType.TOTAL_DISTANCE, 3200.4f)
    phone.record(1, DataType.ExerciseType.TOTAL_DURATION, Duration.ofMinutes(45))
    phone.record(0, DataType.HeartRateType.MIN, 61f)
    phone.record(0, DataType.HeartRateType.MIN, 58f)
    val (yesterday, today) = days(phone, 2)
    val keys = listOf("steps", "distanceM", "exerciseMinutes", "restingHr", "sources")
    assertEquals(listOf(null, 3200, 45, null, listOf("Samsung Health")), keys.map { yesterday[it] })
    assertEquals(listOf(4200, null, null, 58), keys.take(4).map { today[it] })
    assertEquals(LocalDate.now().toString(), today["date"])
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
    // A breakfast gets 08:00 on its date and the id as client data id; whole numbers arrive as
    // floats.
    val point = meal("mealSlot" to "breakfast", "name" to "Oats", "calories" to 350, "protein" to 12.5, "carbs" to 60, "fat" to 7)
    assertEquals(listOf("m1", LocalDate.parse("2026-01-05").atTime(8, 0)), listOf(point.clientDataId, point.localStartTime))
    val fields = with(NutritionType) { listOf(MEAL_TYPE, TITLE, CALORIES, PROTEIN, CARBOHYDRATE, TOTAL_FAT) }
    assertEquals(listOf(NutritionType.MealType.BREAKFAST, "Oats", 350f, 12.5f, 60f, 7f), fields.map { point.getValue(it) })
  }

  @Test
  fun statusFollowsTheAppsState() {
    assertEquals("not-installed", Phone(installed = false).call("status"))
  }

  @Test
  fun isAuthorizedNeedsEveryReadPermission() {
    val phone = Phone()
    phone.grant(DataTypes.STEPS, DataTypes.SLEEP)
    assertEquals(false, phone.call("isAuthorized"))
  }

  /**
   * Three days means today and the two before, so the day-3 and tomorrow points fall outside.
   * Inside the window, 0 steps, heart rates of 20 and 151, and sleep without read access all give
   * null.
   */
  @Test
  fun readDaysKeepsItsWindowAndNullsWhatItCannotTrust() {
    val phone = Phone()
    phone.grant(DataTypes.STEPS, DataTypes.HEART_RATE)
    phone.record(3, DataType.StepsType.TOTAL, 900L)
    phone.record(-1, DataType.StepsType.TOTAL, 900L)
    phone.record(1, DataType.StepsType.TOTAL, 0L)
    phone.record(2, DataType.HeartRateType.MIN, 20f)
    phone.record(1, DataType.HeartRateType.MIN, 151f)
    phone.record(1, DataType.SleepType.TOTAL_DURATION, Duration.ofMinutes(400))
    val result = days(phone, 3)
    assertEquals((2L downTo 0L).map { LocalDate.now().minusDays(it).toString() }, result.map { it["date"] })
    assertEquals(List(3) { listOf(null, null, null) }, result.map { listOf(it["steps"], it["restingHr"], it["sleepMinutes"]) })
  }

  @Test
  fun writeMealFillsInWhatTheMealLeavesOut() {
    assertEquals(NutritionType.MealType.LUNCH, meal("mealSlot" to "lunch").getValue(NutritionType.MEAL_TYPE))
    // Without a slot, as here, the meal becomes an afternoon snack; its 150-character name is cut
    // to 100, and missing calories become 0.
    val snack = meal("name" to "x".repeat(150))
    assertEquals(NutritionType.MealType.AFTERNOON_SNACK, snack.getValue(NutritionType.MEAL_TYPE))
    assertEquals(100, snack.getValue(NutritionType.TITLE)!!.length)
    assertEquals(0f, snack.getValue(NutritionType.CALORIES))
  }

  @Test
  fun aRequestNeedsACurrentActivity() {
    val phone = Phone()
    phone.host.currentActivity = null
    // Unlike mode 2 of HealthPermissionCoroutine, which throws MissingActivity, these calls report
    // failure as values.
    assertEquals("failed", phone.call("requestAccess"))
    assertEquals(false, phone.call("requestMealWriting"))
  }
}
