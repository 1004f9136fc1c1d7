/*
 * Lays out a horizontal carousel whose position is one pixel offset. Each fill detaches every
 * child and lays out only the items near the centre, scaled by their distance from it. The item
 * width is measured once and used as the step between item centres, so the code expects every item
 * to be that wide. When infinite, the offset is unbounded and positions wrap modulo the item
 * count; otherwise scrolling is clamped to the first and last item.
 */
package ai.theme.launcher.carousel

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import kotlin.math.min

/**
 * CarouselRecyclerview shows its items as a horizontal carousel: the item at the centre at full size,
 * its neighbours beside it smaller. When infinite, it wraps past both ends.
 */
class CarouselRecyclerview(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    private val carousel = CarouselLayoutManager()

    init {
        layoutManager = carousel
        LinearSnapHelper().attachToRecyclerView(this)
    }

    fun setInfinite(infinite: Boolean) {
        carousel.infinite = infinite
        carousel.requestLayout()
    }

    private class CarouselLayoutManager : LayoutManager() {
        var infinite = false

        // Pixels scrolled: the item at index k is at the centre when offset is k * space
        private var offset = 0
        private var space = 0

        override fun generateDefaultLayoutParams() =
            LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)

        override fun canScrollHorizontally() = true

        override fun onLayoutChildren(recycler: Recycler, state: State) = fill(recycler)

        override fun scrollHorizontallyBy(dx: Int, recycler: Recycler, state: State): Int {
            // The clamp keeps offset in 0..(itemCount-1)*space. For example, with 5 items, a space
            // of 200 and offset 0, a dx of -50 moves 0. The returned amount tells RecyclerView how
            // much of the scroll was used.
            val moved = if (infinite) dx else dx.coerceIn(-offset, (itemCount - 1) * space - offset)
            offset += moved
            fill(recycler)
            return moved
        }

        override fun scrollToPosition(position: Int) {
            // This centres item position. If no layout has happened yet, space is still 0, so
            // offset becomes 0 whatever position is.
            offset = position * space
            requestLayout()
        }

        private fun fill(recycler: Recycler) {
            // Every scroll redoes the whole layout: all children are scrapped, and only the
            // visible ones are added back below.
            detachAndScrapAttachedViews(recycler)
            // An empty adapter returns here, before any division or modulo by space or itemCount.
            if (itemCount == 0) return
            if (space == 0) {
                val view = recycler.getViewForPosition(0)
                measureChildWithMargins(view, 0, 0)
                space = getDecoratedMeasuredWidth(view)
                recycler.recycleView(view)
            }
            val center = width / 2
            // The range covers items whose centres fall within half a width of the centre, plus
            // one more. For example, width 1000, space 200 and offset 0 give floorDiv(-500,200)=-3
            // up to 2+1=3. floorDiv rounds negative values down, which plain division would not.
            for (k in Math.floorDiv(offset - center, space)..Math.floorDiv(offset + center, space) + 1) {
                // floorMod wraps negative k as well. With 5 items, k=-1 gives 4 and k=5 gives 0.
                val position = if (infinite) Math.floorMod(k, itemCount) else k
                if (position !in 0 until itemCount) continue
                val view = recycler.getViewForPosition(position)
                addView(view)
                measureChildWithMargins(view, 0, 0)
                // x is the item's centre. It equals center exactly when offset is k*space.
                val x = center + k * space - offset
                val half = getDecoratedMeasuredWidth(view) / 2
                layoutDecorated(view, x - half, paddingTop, x + half, paddingTop + getDecoratedMeasuredHeight(view))
                // The scale is 1 at the centre and falls linearly to 0.75 one space away, then
                // stays there. For example, 100 px off with a space of 200 gives 1-0.25*0.5=0.875.
                val scale = 1 - 0.25f * min(1f, abs(x - center).toFloat() / space)
                view.scaleX = scale
                view.scaleY = scale
            }
            // This recycles scrapped views that were not reused. The list is copied first because
            // recycleView removes each view from the scrap list while the loop runs.
            recycler.scrapList.toList().forEach { recycler.recycleView(it.itemView) }
        }
    }
}
