/*
 * Sets up a Robolectric phone for the module's tests. Samsung Health is installed into the shadow
 * package manager when asked, enabled or not, and an Expo host is built around a set-up activity,
 * loading the modules from the config file. Helpers then seed the in-memory store and make intents
 * resolvable.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import com.samsung.android.sdk.health.data.HealthDataService
import com.samsung.android.sdk.health.data.data.HealthDataPoint
import com.samsung.android.sdk.health.data.permission.AccessType
import com.samsung.android.sdk.health.data.permission.Permission
import com.samsung.android.sdk.health.data.request.AggregateOperation
import com.samsung.android.sdk.health.data.request.DataType
import expo.modules.kotlin.modules.ExpoHost
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val SHEALTH = "com.sec.android.app.shealth"

/** A Robolectric phone for the module, loaded by the Expo host's part. */
class Phone(installed: Boolean = true, enabled: Boolean = true) {
  val app: Application = RuntimeEnvironment.getApplication()
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val store = HealthDataService.getStore(app)
  val host: ExpoHost

  init {
    if (installed) {
      val info = ApplicationInfo().apply { packageName = SHEALTH; this.enabled = enabled }
      shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = SHEALTH; applicationInfo = info })
    }
    host = ExpoHost(app, activity)
  }

  /**
   * single() throws unless the config names exactly one module.
   */
  val module get() = host.modules.single() as SamsungHealthModule

  /**
   * Unknown function names throw, since the host looks them up with getValue.
   */
  fun call(function: String, vararg args: Any?) = runBlocking { host.call("SamsungHealth", function, *args) }

  /** Stands for Samsung Health recording a value `daysAgo` days ago at 10:00. */
  fun <T> record(daysAgo: Long, operation: AggregateOperation<T>, value: T) {
    // The store's insertData rejects a type without write access, so the grant comes first.
    grant(operation.dataType, access = AccessType.WRITE)
    // Ten o'clock lies well inside the day, so the point falls in that day's daily group.
    val point = HealthDataPoint.builder().setLocalStartTime(LocalDate.now().minusDays(daysAgo).atTime(10, 0), null)
      .addFieldData(operation, value).build()
    runBlocking { store.insertData(operation.dataType.insertDataRequestBuilder.addData(point).build()) }
  }

  /**
   * Goes through the store's requestPermissions, which checks the platform first, so granting
   * throws on a phone without the app or with it disabled.
   */
  fun grant(vararg types: DataType, access: AccessType = AccessType.READ) = runBlocking {
    store.requestPermissions(types.map { Permission.of(it, access) }.toSet(), activity)
  }

  /** Stands for an app on the phone that handles the intent. */
  fun handle(intent: Intent) = shadowOf(app.packageManager)
    .addResolveInfoForIntent(intent, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "handler"; name = "Handler" } })

  companion object {
    // Once handled, it makes Samsung Health look launchable.
    val LAUNCHER: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(SHEALTH)
  }
}
