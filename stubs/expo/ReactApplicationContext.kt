// Stand-in for React Native's ReactApplicationContext (see Expo.kt): the application's context.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

class ReactApplicationContext(base: Context) : ContextWrapper(base)
