/*
 * Runs the module end to end on a Robolectric phone. Three days of steps, distance, calories,
 * exercise, sleep and lowest heart rate are recorded, and the functions are called in the order an
 * app would use them, with each result printed. Finally the stored nutrition point and the started
 * activity are printed.
 */
package unnamed

import com.samsung.android.sdk.health.data.request.DataType
import com.samsung.android.sdk.health.data.request.DataTypes
import java.time.Duration
import java.time.LocalDate
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A phone with Samsung Health and three days of data; the module is loaded and called as Expo does. */
@RunWith(RobolectricTestRunner::class)
class SamsungHealthExample {
  @Test
  fun run() {
    val phone = Phone()
    // Day 0 is today; day 2 gets 6000 + 3000 = 9000 steps and 410 + 30 = 440 minutes of sleep.
    for (day in 0L..2L) {
      phone.record(day, DataType.StepsType.TOTAL, 6000L + 1500 * day)
      phone.record(day, DataType.ActivitySummaryType.TOTAL_DISTANCE, 4100.5f + 900 * day)
      phone.record(day, DataType.ActivitySummaryType.TOTAL_ACTIVE_CALORIES_BURNED, 280f + 40 * day)
      phone.record(day, DataType.ExerciseType.TOTAL_DURATION, Duration.ofMinutes(30 + 10 * day))
      phone.record(day, DataType.SleepType.TOTAL_DURATION, Duration.ofMinutes(410 + 15 * day))
      phone.record(day, DataType.HeartRateType.MIN, 57f + day)
    }
    val meal = mapOf("id" to "meal-1", "date" to LocalDate.now().toString(), "mealSlot" to "lunch", "name" to "Lentil soup",
      "calories" to 420, "protein" to 21, "carbs" to 55, "fat" to 9)
    val args = mapOf("readDays" to 3, "writeMeal" to meal)
    phone.handle(Phone.LAUNCHER)
    for (function in listOf("status", "isAuthorized", "requestAccess", "isAuthorized", "readDays", "canWriteMeals",
      "requestMealWriting", "writeMeal", "canWriteMeals", "openSamsungHealth")) {
      // Functions named in args get that one argument; the rest get none.
      println("$function -> ${if (function in args) phone.call(function, args[function]) else phone.call(function)}")
    }
    val written = phone.store.points.getValue(DataTypes.NUTRITION).single()
    println("Written: ${written.localStartTime} ${written.getValue(DataType.NutritionType.MEAL_TYPE)} ${written.getValue(DataType.NutritionType.TITLE)}")
    println("Started: ${shadowOf(phone.app).nextStartedActivity}")
  }
}
