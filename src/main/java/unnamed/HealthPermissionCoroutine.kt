/*
 * Runs one Samsung Health action chosen by a mode number: a status check, a check for granted read
 * or write permissions, a permission request, or opening the app. Permission checks need Android
 * 10 and an installed app. Requests run on the IO dispatcher from the current activity through
 * PermissionRequestTask. A resolvable platform error from a failed request is stored on the
 * repository, and a later open call resolves it through ResolveErrorTask before anything else.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.samsung.android.sdk.health.data.error.HealthDataException
import com.samsung.android.sdk.health.data.error.ResolvablePlatformException
import com.samsung.android.sdk.health.data.permission.Permission
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HealthPermissionCoroutine(
  private val repository: SamsungHealthModule,
  private val mode: Int,
) {
  /**
   * Mode 2 requests read and write permissions, and any unlisted mode requests read only. Mode 3
   * returns Unit when something was started and null otherwise.
   */
  suspend operator fun invoke(): Any? =
    when (mode) {
      0 -> repository.checkStatus()
      1 -> hasGrantedPermissions { repository.readPermissions }
      2 -> requestPermissions(readOnly = 0)
      3 -> openSamsungHealth()
      4 -> hasGrantedPermissions { repository.writePermissions }
      else -> requestPermissions(readOnly = 1)
    }

  // The permission set is only resolved once Samsung Health is known to be usable
  private suspend fun hasGrantedPermissions(permissions: () -> Set<Permission>): Boolean {
    if (!SamsungHealthModule.isAndroidQOrLater() || !repository.isSamsungHealthInstalled()) return false
    return try {
      val granted = repository.getHealthDataStore().getGrantedPermissions(permissions())
      // True when at least one of the given permissions is granted, not necessarily all of them.
      granted.isNotEmpty()
    } catch (error: HealthDataException) {
      false
    }
  }

  private suspend fun requestPermissions(readOnly: Int): Boolean {
    if (!SamsungHealthModule.isAndroidQOrLater()) {
      throw CodedException("Samsung Health needs Android 10 or later.", null)
    }
    // With no current activity the request cannot be shown, so it fails with a missing-activity
    // error.
    val activity = repository.appContext.activityProvider?.currentActivity ?: throw Exceptions.MissingActivity()
    return try {
      val granted = withContext(Dispatchers.IO, PermissionRequestTask(repository, activity, readOnly))
      granted.isNotEmpty()
    } catch (error: ResolvablePlatformException) {
      // Kept so a later call can try to resolve it
      repository.lastPlatformError = error
      throw CodedException(repository.describeError(error), null)
    } catch (error: HealthDataException) {
      // Other health data failures are only rethrown as a CodedException with the repository's
      // description, and are not stored.
      throw CodedException(repository.describeError(error), null)
    }
  }

  private suspend fun openSamsungHealth(): Any? {
    val currentActivity = repository.appContext.activityProvider?.currentActivity
    val pendingError = repository.lastPlatformError
    // A stored error takes priority only when it has a resolution and an activity is there to show
    // it.
    if (pendingError != null && pendingError.hasResolution && currentActivity != null) {
      withContext(Dispatchers.IO, ResolveErrorTask(pendingError, currentActivity))
      return Unit
    }

    if (!repository.isSamsungHealthInstalled()) {
      // FLAG_ACTIVITY_NEW_TASK lets the activity start from the module's context rather than from
      // an activity.
      val storeIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.sec.android.app.shealth"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      try {
        repository.reactContext.startActivity(storeIntent)
      } catch (error: Exception) {
        repository.reactContext.startActivity(
          Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=com.sec.android.app.shealth")
          ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
      }
      return Unit
    }

    val launchIntent = repository.reactContext.packageManager
      .getLaunchIntentForPackage("com.sec.android.app.shealth")
    // If the app is installed but has no launch intent, nothing is started and null is returned.
    if (launchIntent != null) {
      launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      repository.reactContext.startActivity(launchIntent)
      return Unit
    }

    return null
  }
}

/** Asks for the read permissions (readOnly 1) or the read and write ones (0); returns the granted set. */
class PermissionRequestTask(
  private val repository: SamsungHealthModule,
  private val activity: Activity,
  private val readOnly: Int,
) : suspend (CoroutineScope) -> Set<Permission> {
  override suspend fun invoke(scope: CoroutineScope): Set<Permission> {
    val permissions = if (readOnly == 1) repository.readPermissions else repository.readPermissions + repository.writePermissions
    return repository.getHealthDataStore().requestPermissions(permissions, activity)
  }
}

/** Lets the platform resolve a stored error from the current activity. */
class ResolveErrorTask(
  private val error: ResolvablePlatformException,
  private val activity: Activity,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = error.resolve(activity)
}
