// Stand-in for the Samsung Health Data SDK (no registry serves it; it talks to the Samsung Health app):
// the members the project calls, keeping the phone's health data and grants in memory and reading the
// app's state from the PackageManager.
package com.samsung.android.sdk.health.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import com.samsung.android.sdk.health.data.data.AggregatedData
import com.samsung.android.sdk.health.data.data.DataResponse
import com.samsung.android.sdk.health.data.data.HealthDataPoint
import com.samsung.android.sdk.health.data.error.AuthorizationException
import com.samsung.android.sdk.health.data.error.ResolvablePlatformException
import com.samsung.android.sdk.health.data.permission.AccessType
import com.samsung.android.sdk.health.data.permission.Permission
import com.samsung.android.sdk.health.data.request.AggregateRequest
import com.samsung.android.sdk.health.data.request.DataType
import com.samsung.android.sdk.health.data.request.InsertDataRequest
import java.util.WeakHashMap

object HealthDataService {
  private val stores = WeakHashMap<Context, HealthDataStore>()

  /** The device's store: the same data and grants for every call with the same context. */
  fun getStore(context: Context): HealthDataStore = synchronized(stores) { stores.getOrPut(context) { HealthDataStore(context) } }
}

class HealthDataStore(private val context: Context) {
  private val granted = mutableSetOf<Permission>()
  /** The phone's recorded data, by data type. */
  val points = mutableMapOf<DataType, MutableList<HealthDataPoint>>()

  private fun checkPlatform() {
    val app = try {
      context.packageManager.getApplicationInfo(PACKAGE, 0)
    } catch (_: PackageManager.NameNotFoundException) {
      throw ResolvablePlatformException(3000, "Samsung Health is not installed.", null)
    }
    if (!app.enabled) {
      val settings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", PACKAGE, null))
      throw ResolvablePlatformException(3002, "Samsung Health is disabled.", settings)
    }
  }

  private fun checkGranted(dataType: DataType, accessType: AccessType) {
    if (Permission.of(dataType, accessType) !in granted) throw AuthorizationException("No $accessType permission for $dataType.")
  }

  suspend fun getGrantedPermissions(permissions: Set<Permission>): Set<Permission> {
    checkPlatform()
    return permissions.intersect(granted)
  }

  /** Stands for the user accepting the permission dialog. */
  suspend fun requestPermissions(permissions: Set<Permission>, activity: Activity): Set<Permission> {
    checkPlatform()
    granted += permissions
    return permissions
  }

  suspend fun insertData(request: InsertDataRequest) {
    checkPlatform()
    checkGranted(request.dataType, AccessType.WRITE)
    points.getOrPut(request.dataType) { mutableListOf() } += request.points
  }

  /** One entry per group of the filter's range, valued by the operation over the points starting in it. */
  suspend fun <T> aggregateData(request: AggregateRequest<T>): DataResponse<AggregatedData<T>> {
    val operation = request.operation
    checkPlatform()
    checkGranted(operation.dataType, AccessType.READ)
    val recorded = points[operation.dataType].orEmpty()
    val starts = generateSequence(request.filter.start) { it.plusDays(request.days) }.takeWhile { it < request.filter.end }
    return DataResponse(starts.toList().map { start ->
      val values = recorded
        .filter { it.localStartTime >= start && it.localStartTime < start.plusDays(request.days) }
        .mapNotNull { it.getValue(operation) }
      AggregatedData(start, values.reduceOrNull(operation.combine))
    })
  }
}

private const val PACKAGE = "com.sec.android.app.shealth"
