/*
 * Wraps the pull-to-refresh arguments in a data-class element that creates the node once and
 * afterwards copies each new argument onto it. When isRefreshing flips, update launches an
 * animation on the node's own coroutine scope, toward the threshold or back to hidden.
 */
package unnamed

import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ModifierNodeElement
import kotlinx.coroutines.launch

/** Pull-to-refresh for the scrolling content inside, `threshold` in dp. */
fun Modifier.draggableSlider(
  isRefreshing: Boolean,
  onRefresh: () -> Unit,
  enabled: Boolean,
  state: PullToRefreshState,
  threshold: Float,
) = this then DraggableSliderElement(isRefreshing, onRefresh, enabled, state, threshold)

data class DraggableSliderElement(
  val isRefreshing: Boolean,
  val onRefresh: () -> Unit,
  val enabled: Boolean,
  val state: PullToRefreshState,
  val threshold: Float,
) : ModifierNodeElement<DraggableSliderNode>() {
  override fun create() = DraggableSliderNode(isRefreshing, onRefresh, enabled, state, threshold)

  override fun update(node: DraggableSliderNode) {
    // Compared before the assignment below overwrites the node's value, so only a flip animates.
    val changed = node.isRefreshing != isRefreshing
    node.isRefreshing = isRefreshing
    node.onRefresh = onRefresh
    node.enabled = enabled
    node.state = state
    node.threshold = threshold
    if (changed) node.coroutineScope.launch { if (isRefreshing) node.animateToThreshold() else node.animateToHidden() }
  }
}
