// Stand-in for Expo's AppContext and ActivityProvider (see Expo.kt).
package expo.modules.kotlin

import android.app.Activity
import com.facebook.react.bridge.ReactApplicationContext

interface ActivityProvider {
  val currentActivity: Activity?
}

class AppContext(val reactContext: ReactApplicationContext?, val activityProvider: ActivityProvider?)
