/*
 * Tests HealthPermissionCoroutine, built from the module and a mode number and invoked once per
 * call, on Robolectric phones with Samsung Health installed, disabled or absent. Mode 0 gives the
 * status, 1 and 4 check grants, 2 and 7 request access, and 3 opens what the app's state calls
 * for.
 */
package unnamed

import android.content.Intent
import android.os.Build
import com.samsung.android.sdk.health.data.permission.AccessType
import com.samsung.android.sdk.health.data.request.DataTypes
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class HealthPermissionCoroutineTest {
  private fun Phone.mode(mode: Int) = runBlocking { HealthPermissionCoroutine(module, mode)() }

  /**
   * Robolectric returns started intents oldest first and removes each one it returns, giving null
   * when none are left.
   */
  private fun Phone.started() = shadowOf(app).nextStartedActivity

  @Test
  fun mode0GivesTheStatus() = assertEquals("not-installed", Phone(installed = false).mode(0))

  @Test
  fun modes1And4CheckForAnyReadOrWriteGrant() {
    val phone = Phone()
    phone.grant(DataTypes.SLEEP)
    assertEquals(listOf(true, false), listOf(phone.mode(1), phone.mode(4)))
    phone.grant(DataTypes.NUTRITION, access = AccessType.WRITE)
    assertEquals(true, phone.mode(4))
  }

  /**
   * Mode 7 asks for read access only: isAuthorized turns true, while mode 4 stays false until mode
   * 2 has asked for write access as well.
   */
  @Test
  fun mode2RequestsReadAndWriteOtherModesReadOnly() {
    val phone = Phone()
    assertEquals(true, phone.mode(7))
    assertEquals(listOf(true, false), listOf(phone.call("isAuthorized"), phone.mode(4)))
    assertEquals(true, phone.mode(2))
    assertEquals(true, phone.mode(4))
  }

  @Test
  fun openSamsungHealthStartsTheAppsLauncher() {
    val phone = Phone()
    phone.handle(Phone.LAUNCHER)
    assertEquals(Unit, phone.call("openSamsungHealth"))
    val started = phone.started()
    assertEquals(listOf(SHEALTH, Intent.FLAG_ACTIVITY_NEW_TASK), listOf(started.`package`, started.flags))
  }

  @Test
  fun olderAndroidChecksFalseAndRequestsThrow() {
    val phone = Phone()
    phone.grant(DataTypes.SLEEP)
    // With SDK_INT at Android 9 the check is false even though the store holds the grant.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
    assertEquals(false, phone.mode(1))
    assertThrows(CodedException::class.java) { phone.mode(2) }
  }

  @Test
  fun aRequestNeedsACurrentActivity() {
    val phone = Phone()
    phone.host.currentActivity = null
    assertThrows(Exceptions.MissingActivity::class.java) { phone.mode(2) }
  }

  @Test
  fun aResolvableErrorIsStoredThenResolvedByMode3() {
    val phone = Phone(enabled = false)
    val error = assertThrows(CodedException::class.java) { phone.mode(2) }
    // Differs from the store's 'Samsung Health is disabled.'; the resolution then starts from the
    // current activity, not the application.
    assertEquals("Samsung Health is turned off on this phone.", error.message)
    assertEquals(Unit, phone.mode(3))
    assertEquals(SHEALTH, shadowOf(phone.activity).nextStartedActivity.data?.schemeSpecificPart)
    assertNull(phone.started())
  }

  @Test
  fun withoutTheAppMode3OpensTheStore() {
    val phone = Phone(installed = false)
    phone.mode(3)
    assertEquals("market://details?id=$SHEALTH", phone.started().dataString)
    // checkActivities(true) makes Robolectric throw when no activity resolves an intent, so once
    // only the web page has a handler, the market link fails and the web page opens instead.
    shadowOf(phone.app).checkActivities(true)
    val web = "https://play.google.com/store/apps/details?id=$SHEALTH"
    phone.handle(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(web)))
    phone.mode(3)
    assertEquals(web, phone.started().dataString)
  }

  @Test
  fun installedWithoutALauncherOpensNothing() {
    val phone = Phone()
    assertNull(phone.mode(3))
    assertNull(phone.started())
  }
}
