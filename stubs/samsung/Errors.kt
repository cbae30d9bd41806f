// Stand-in for the Samsung Health Data SDK's errors (see HealthDataStore.kt).
package com.samsung.android.sdk.health.data.error

import android.app.Activity
import android.content.Intent

open class HealthDataException(val errorCode: Int, val errorMessage: String?) : Exception(errorMessage)

class AuthorizationException(errorMessage: String?) : HealthDataException(1001, errorMessage)

/** A platform error that the user can resolve, for instance by enabling the app in its settings. */
class ResolvablePlatformException(errorCode: Int, errorMessage: String?, private val resolution: Intent?) :
  HealthDataException(errorCode, errorMessage) {
  val hasResolution: Boolean get() = resolution != null

  fun resolve(activity: Activity) = activity.startActivity(resolution ?: throw IllegalStateException("Nothing to resolve."))
}
