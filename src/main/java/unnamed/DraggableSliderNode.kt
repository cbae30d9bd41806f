/*
 * Turns vertical nested-scroll deltas from user input into a pull-to-refresh offset and drives a
 * PullToRefreshState from it. The node delegates to a nested scroll node with itself as the
 * connection, so a child's scrolls and flings pass through onPreScroll, onPostScroll and
 * onPreFling. Drags build up in rawOffsetState, and applyDelta derives the damped offsetState from
 * it. After each post-scroll a SliderNodeTask snaps the state to that offset. On fling, onRelease
 * decides whether to call onRefresh, then animates to hidden and resets both offsets.
 */
package unnamed

import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScrollModifierNode
import androidx.compose.ui.node.DelegatingNode
import androidx.compose.ui.node.requireDensity
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DraggableSliderNode(
  var isRefreshing: Boolean,
  var onRefresh: () -> Unit,
  var enabled: Boolean,
  var state: PullToRefreshState,
  var threshold: Float,
) : DelegatingNode(), NestedScrollConnection {
  val nestedScrollNode = nestedScrollModifierNode(this, null)

  var offsetState by mutableFloatStateOf(0f)
  /**
   * The pull in pixels before damping, never below 0; offsetState is derived from it as half of it
   * up to maxOffset and damped beyond that.
   */
  var rawOffsetState by mutableFloatStateOf(0f)

  override suspend fun onPreFling(available: Velocity): Velocity {
    // Only y velocity is ever consumed, and onRelease runs on every pre-fling, even when nothing
    // was pulled.
    return Velocity(0f, onRelease(available.y))
  }

  override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
    if (state.isAnimating) return Offset.Zero
    if (!enabled || source != NestedScrollSource.UserInput) return Offset.Zero
    val applyDelta = applyDelta(available)
    coroutineScope.launch(block = SliderNodeTask(this))
    return applyDelta
  }

  override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
    if (state.isAnimating) return Offset.Zero
    // Only a negative y delta is taken before the child scrolls.
    if (!enabled || source != NestedScrollSource.UserInput || !(available.y < 0f)) return Offset.Zero
    return applyDelta(available)
  }

  override val shouldAutoInvalidate: Boolean = false

  override fun onAttach() {
    delegate(nestedScrollNode)
    if (isRefreshing) coroutineScope.launch {
      animateToThreshold()
    }
    // The shown offset starts at maxOffset while refreshing and at 0 otherwise.
    setDisplayOffset(if (isRefreshing) maxOffset().toFloat() else 0f)
  }

  suspend fun animateToThreshold() {
    try {
      state.animateToThreshold()
    } finally {
      if (isAttached) {
        setRawOffset(maxOffset().toFloat())
        setDisplayOffset(maxOffset().toFloat())
      }
    }
  }

  suspend fun animateToHidden() {
    try {
      state.animateToHidden()
    } finally {
      setRawOffset(0f)
      setDisplayOffset(0f)
    }
  }

  /**
   * Returns the consumed part of the y delta, and nothing while refreshing. The raw offset is
   * clamped at 0: raw 10 with a delta of -30 gives raw 0 and consumes -10, which leaves -20 for
   * the child.
   */
  fun applyDelta(available: Offset): Offset {
    val deltaY = if (isRefreshing) {
      0f
    } else {
      val newRawOffset = max(rawOffsetState + available.y, 0f)
      val consumedY = newRawOffset - rawOffsetState
      setRawOffset(newRawOffset)
      // Beyond the max offset the shown offset keeps growing, but ever more slowly
      val dampedOffset = if (rawOffsetState * 0.5f <= maxOffset()) {
        rawOffsetState * 0.5f
      } else {
        // With maxOffset 100 and raw 300, half is 150, so ratio is 0.5 and the shown offset is
        // 100*(0.5-0.0625)+100 = 143.75; ratio is capped at 2, so the shown offset never passes
        // 2*maxOffset.
        val ratio = (abs((rawOffsetState * 0.5f) / maxOffset()) - 1f).coerceIn(0f, 2f)
        maxOffset() * (ratio - ratio.pow(2) / 4f) + maxOffset()
      }
      setDisplayOffset(dampedOffset)
      consumedY
    }
    return Offset(0f, deltaY)
  }

  fun maxOffset(): Int = with(requireDensity()) { threshold.dp.roundToPx() }

  suspend fun onRelease(flingVelocity: Float): Float {
    if (isRefreshing) return 0f
    // A refresh fires only when the damped pull went past maxOffset, that is when raw is above
    // twice maxOffset; the indicator is hidden in both cases.
    if (rawOffsetState * 0.5f > maxOffset()) {
      onRefresh()
    }
    // A downward fling after a pull is consumed whole; with no pull or with an upward fling
    // nothing is consumed, so the velocity is left to the child.
    val velocity = if (rawOffsetState == 0f || flingVelocity < 0f) 0f else flingVelocity
    animateToHidden()
    setRawOffset(0f)
    return velocity
  }

  fun setRawOffset(value: Float) {
    rawOffsetState = value
  }

  fun setDisplayOffset(value: Float) {
    offsetState = value
  }
}

/** Snaps the state that an indicator shows to the node's shown offset, as a fraction of the threshold. */
class SliderNodeTask(private val node: DraggableSliderNode) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    node.state.snapTo(node.offsetState / node.maxOffset())
  }
}
