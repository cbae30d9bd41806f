/*
 * Tests the pull-to-refresh modifier on a 200 by 400 dp box holding a lazy list of 100 rows, with
 * a threshold of 50. Touches are injected on the list, each followed by a wait for idle. Then the
 * test reads back the state's distance fraction, the refresh count and the fling velocity that
 * reaches a parent connection.
 */
package unnamed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class DraggableSliderNodeTest {
  @get:Rule
  val rule = createComposeRule()
  private lateinit var state: PullToRefreshState
  private val refreshing = mutableStateOf(false)
  private val list = LazyListState()
  private var refreshes = 0
  private var passedOn = 0f

  /** The velocity that reaches a parent, after the node's onPreFling. */
  private val parent = object : NestedScrollConnection {
    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
      passedOn = consumed.y + available.y
      return Velocity.Zero
    }
  }

  private fun show() = rule.setContent {
    state = rememberPullToRefreshState()
    // The parent connection sits outside the modifier, so a fling reaches it only after the node
    // has had its turn.
    Box(Modifier.size(200.dp, 400.dp).nestedScroll(parent).draggableSlider(refreshing.value, { refreshes++ }, true, state, 50f)) {
      LazyColumn(Modifier.testTag("list"), list) { items(100) { Box(Modifier.size(200.dp, 40.dp)) } }
    }
  }

  private fun touch(block: TouchInjectionScope.() -> Unit) {
    rule.onNodeWithTag("list").performTouchInput(block)
    rule.waitForIdle()
  }

  /**
   * Moves 20 ms apart; fewer steps make a faster drag.
   */
  private fun TouchInjectionScope.drag(dy: Float, steps: Int = 10) = repeat(steps) { moveBy(Offset(0f, dy / steps), 20) }

  private fun fraction() = rule.runOnIdle { state.distanceFraction }

  private fun assertFraction(expected: Float) = assertEquals(expected, fraction(), 0.01f)

  /**
   * Half speed: 20 more give 20 / 2 / 50 = 0.2. The first fraction is read, not assumed, since the
   * list's touch slop can take part of the first drag. The third drag ends 50 past the threshold,
   * worth 50 / 2 / 50 = 0.5 at half speed but 0.4375 here; the fraction then stops at 2.
   */
  @Test
  fun theStateFollowsAPullAtHalfSpeedThenDamped() {
    show()
    assertFraction(0f)
    touch { down(center); drag(60f) }
    val pulled = fraction()
    touch { drag(20f) }
    assertFraction(pulled + 0.2f)
    touch { drag(130f - pulled * 100f) }
    assertFraction(1.4375f)
    touch { drag(500f) }
    assertFraction(2f)
  }

  /**
   * The callback only counts and never sets refreshing, so after the refresh the fraction falls
   * back to 0.
   */
  @Test
  fun aReleasePastTheThresholdRefreshesOnce() {
    show()
    touch { down(center); drag(40f); up() }
    assertEquals(0, refreshes)
    touch { down(center); drag(150f); up() }
    assertEquals(1, refreshes)
    assertFraction(0f)
  }

  /**
   * 30 back up take off 30 / 2 / 50 = 0.3 before the list scrolls at all.
   */
  @Test
  fun pushingBackUpIsTakenBeforeTheListScrolls() {
    show()
    touch { down(center); drag(80f) }
    val pulled = fraction()
    touch { drag(-30f) }
    assertFraction(pulled - 0.3f)
    assertEquals(0, list.firstVisibleItemScrollOffset)
  }

  @Test
  fun whileRefreshingNothingIsTaken() {
    refreshing.value = true
    show()
    assertFraction(1f)
    touch { down(center); drag(150f); up() }
    assertEquals(listOf(0, 1f), listOf(refreshes, fraction()))
    refreshing.value = false
    assertFraction(0f)
  }

  @Test
  fun onlyADownwardFlingAfterAPullIsTaken() {
    show()
    touch { down(center); drag(100f); up() }
    assertEquals(0f, passedOn)
    touch { down(center); drag(100f); drag(-300f, 3); up() }
    assert(passedOn < 0f)
    touch { down(center); drag(-900f); up() }
    touch { down(center); drag(150f, 3); up() }
    assert(passedOn > 0f)
  }
}
