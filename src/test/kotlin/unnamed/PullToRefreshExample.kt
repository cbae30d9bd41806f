/*
 * Runs a desktop window with the modifier and the Material indicator sharing one state. Refreshing
 * starts true, so the effect waits 1.5 s, counts a refresh and clears the flag. A pull past the
 * threshold sets the flag again, which restarts the effect because it is keyed on refreshing.
 */
package unnamed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import kotlinx.coroutines.delay

/** A window with a list that refreshes for a moment when it opens and when pulled down past the threshold (by touch). */
fun main() = application {
  Window(onCloseRequest = ::exitApplication, title = "Pull to refresh") {
    var refreshing by remember { mutableStateOf(true) }
    var refreshes by remember { mutableIntStateOf(0) }
    val state = rememberPullToRefreshState()
    LaunchedEffect(refreshing) {
      // The count and the reset run only after the delay ends, so a cancelled effect leaves both
      // untouched.
      if (refreshing) delay(1500).also { refreshes++; refreshing = false }
    }
    Box(Modifier.fillMaxSize().draggableSlider(refreshing, { refreshing = true }, true, state, 80f)) {
      LazyColumn(Modifier.fillMaxSize()) { items(40) { Text("Row $it, refreshed $refreshes times", Modifier.padding(16.dp)) } }
      // Drawn after the list, so it lies on top.
      PullToRefreshDefaults.Indicator(state, refreshing, Modifier.align(Alignment.TopCenter))
    }
  }
}
