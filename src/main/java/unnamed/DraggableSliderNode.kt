package unnamed

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import kotlinx.coroutines.launch

class DraggableSliderNode(
  var enabled: Boolean,
  var onValueChangeFinished: oz3,
  var flingEnabled: Boolean,
  var dragSource: hp7,
  var value: Float,
) : eg2(), xn6 {
  val coroutineScope = eo6(this, null)

  var offsetState by mutableFloatStateOf(0f)
  var rawOffsetState by mutableFloatStateOf(0f)

  override suspend fun a0(l: Long): yra {
    val e = snapToValue(yra.c(l))
    return yra(lyc.a(0f, e))
  }

  override fun G0(l: Long, l1: Long, i: Int): Long {
    if (dragSource.a.e()) return 0L
    if (!flingEnabled || i != 1) return 0L
    val applyDelta = applyDelta(l1)
    T0().launch(block = SliderNodeTask(this, null, 1))
    return applyDelta
  }

  override fun M(i: Int, l: Long): Long {
    if (dragSource.a.e()) return 0L
    // Only a negative y delta, held in the low 32 bits, is taken before the child scrolls.
    if (!flingEnabled || i != 1 || !(Float.fromBits((l and 0xFFFFFFFFL).toInt()) < 0f)) return 0L
    return applyDelta(l)
  }

  override fun U0(): Boolean = false

  override fun X0() {
    f1(coroutineScope)
    T0().launch {
      collectDrag()
    }
    // The shown offset starts at maxOffset when enabled and at 0 otherwise.
    setDisplayOffset(if (enabled) maxOffset().toFloat() else 0f)
  }

  private suspend fun collectDrag() {
    try {
      dragSource.b()
    } finally {
      if (z0) {
        setRawOffset(maxOffset().toFloat())
        setDisplayOffset(maxOffset().toFloat())
      }
    }
  }

  suspend fun performFling() {
    try {
      dragSource.a()
    } finally {
      setRawOffset(0f)
      setDisplayOffset(0f)
    }
  }

  fun applyDelta(l: Long): Long {
    val deltaY = if (enabled) {
      0f
    } else {
      // The raw offset never goes below 0, so only the part actually applied is consumed: raw 10
      // with delta -30 gives 0 and consumes -10.
      val newRawOffset = max(rawOffsetState + Float.fromBits((l and 0xFFFFFFFFL).toInt()), 0f)
      val consumedY = newRawOffset - rawOffsetState
      setRawOffset(newRawOffset)
      // Beyond the max offset the shown offset keeps growing, but ever more slowly
      val dampedOffset = if (rawOffsetState * 0.5f <= maxOffset()) {
        rawOffsetState * 0.5f
      } else {
        val ratio = zdc.f(
          abs((rawOffsetState * 0.5f) / maxOffset()) - 1f,
          0f,
          2f
        )
        // At ratio 0 this equals maxOffset, so it joins the half-speed branch without a jump. With
        // maxOffset 100 and ratio 0.5 it gives 100 * (0.5 - 0.0625) + 100 = 143.75.
        maxOffset() * (ratio - ratio.toDouble().pow(2).toFloat() / 4f) + maxOffset()
      }
      setDisplayOffset(dampedOffset)
      consumedY
    }
    // Packs x = 0 and y = deltaY into one offset value
    return (0f.toRawBits().toLong() shl 32) or (deltaY.toRawBits().toLong() and 0xFFFFFFFFL)
  }

  fun maxOffset(): Int = duc.h(this).K0.x0(value)

  suspend fun snapToValue(flingVelocity: Float): Float {
    if (enabled) return 0f
    // The same threshold as the damping, so it finishes only when the shown offset went past
    // maxOffset.
    if (rawOffsetState * 0.5f > maxOffset()) {
      onValueChangeFinished()
    }
    // An upward fling, or one with no drag offset, carries no velocity onward.
    val velocity = if (rawOffsetState == 0f || flingVelocity < 0f) 0f else flingVelocity
    performFling()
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
