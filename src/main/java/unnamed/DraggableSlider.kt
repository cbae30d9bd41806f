package unnamed

import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ModifierNodeElement
import kotlinx.coroutines.launch

/** Pull-to-refresh for the scrolling content inside: `enabled` is refreshing, `value` the threshold in dp. */
fun Modifier.draggableSlider(
  enabled: Boolean,
  onValueChangeFinished: () -> Unit,
  flingEnabled: Boolean,
  dragSource: PullToRefreshState,
  value: Float,
) = this then DraggableSliderElement(enabled, onValueChangeFinished, flingEnabled, dragSource, value)

data class DraggableSliderElement(
  val enabled: Boolean,
  val onValueChangeFinished: () -> Unit,
  val flingEnabled: Boolean,
  val dragSource: PullToRefreshState,
  val value: Float,
) : ModifierNodeElement<DraggableSliderNode>() {
  override fun create() = DraggableSliderNode(enabled, onValueChangeFinished, flingEnabled, dragSource, value)

  override fun update(node: DraggableSliderNode) {
    val changed = node.enabled != enabled
    node.enabled = enabled
    node.onValueChangeFinished = onValueChangeFinished
    node.flingEnabled = flingEnabled
    node.dragSource = dragSource
    node.value = value
    if (changed) node.coroutineScope.launch { if (enabled) node.collectDrag() else node.performFling() }
  }
}
