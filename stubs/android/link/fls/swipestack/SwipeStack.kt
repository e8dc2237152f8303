// Stand-in for SwipeStack (link.fls.swipestack, JitPack only, not served): a stack of cards from an adapter; the top
// card is swiped away to the left or right by a drag or a call, and the listener hears which side and when it empties.
package link.fls.swipestack

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

class SwipeStack @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    interface SwipeStackListener {
        fun onViewSwipedToLeft(position: Int)
        fun onViewSwipedToRight(position: Int)
        fun onStackEmpty()
    }

    private var adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null
    private var listener: SwipeStackListener? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var dragging = false
    private var swiping = false

    /** Adapter position of the card on top. */
    var currentPosition = 0
        private set

    private val observer = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = showCards()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = showCards()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = showCards()
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = showCards()
    }

    /**
     * This takes a RecyclerView adapter and builds each card with createViewHolder and
     * bindViewHolder, unlike the library's SwipeStack, which takes an android.widget.Adapter and
     * asks it for views with getView.
     */
    @Suppress("UNCHECKED_CAST")
    fun setAdapter(adapter: RecyclerView.Adapter<out RecyclerView.ViewHolder>) {
        this.adapter?.unregisterAdapterDataObserver(observer)
        this.adapter = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        adapter.registerAdapterDataObserver(observer)
        resetStack()
    }

    fun setListener(listener: SwipeStackListener?) {
        this.listener = listener
    }

    /** Puts every card of the adapter back on the stack, the first one on top. */
    fun resetStack() {
        currentPosition = 0
        showCards()
    }

    fun swipeTopViewToLeft() = swipeTopView(false)

    fun swipeTopViewToRight() = swipeTopView(true)

    private fun topView(): View? = if (childCount > 0) getChildAt(childCount - 1) else null

    /**
     * Every data change removes and rebuilds all visible cards, at most three, starting from
     * currentPosition.
     */
    private fun showCards() {
        removeAllViews()
        swiping = false
        val adapter = adapter ?: return
        val last = minOf(adapter.itemCount, currentPosition + STACK_SIZE) - 1
        // The card on top is added last
        for (position in last downTo currentPosition) {
            val holder = adapter.createViewHolder(this, adapter.getItemViewType(position))
            adapter.bindViewHolder(holder, position)
            val depth = position - currentPosition
            holder.itemView.translationY = depth * CARD_OFFSET * resources.displayMetrics.density
            holder.itemView.scaleX = 1f - depth * CARD_SCALE
            addView(holder.itemView)
        }
    }

    private fun swipeTopView(toRight: Boolean) {
        val top = topView() ?: return
        if (swiping) return
        swiping = true
        val distance = (width + top.width).toFloat()
        top.animate()
                .translationX(if (toRight) distance else -distance)
                .rotation(if (toRight) MAX_ROTATION else -MAX_ROTATION)
                .setDuration(ANIMATION_DURATION)
                .withEndAction { onTopViewSwiped(toRight) }
                .start()
    }

    private fun onTopViewSwiped(toRight: Boolean) {
        val position = currentPosition
        currentPosition++
        showCards()
        if (toRight) listener?.onViewSwipedToRight(position) else listener?.onViewSwipedToLeft(position)
        if (currentPosition >= adapter?.itemCount ?: 0) {
            listener?.onStackEmpty()
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (topView() == null || swiping) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> if (abs(event.x - downX) > touchSlop) {
                dragging = true
                parent?.requestDisallowInterceptTouchEvent(true)
            }
        }
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val top = topView() ?: return false
        if (swiping) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> downX = event.x
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - downX
                top.translationX = dx
                top.rotation = MAX_ROTATION * dx / width.coerceAtLeast(1)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                val dx = event.x - downX
                if (event.actionMasked == MotionEvent.ACTION_UP && abs(dx) > width * SWIPE_THRESHOLD) {
                    swipeTopView(dx > 0)
                } else {
                    top.animate().translationX(0f).rotation(0f).setDuration(ANIMATION_DURATION).start()
                }
            }
        }
        return true
    }

    companion object {
        /**
         * These values are fixed in this stub and the attrs passed to the constructor are ignored,
         * whereas the library reads settings such as its stack size from XML attributes.
         */
        private const val STACK_SIZE = 3
        private const val CARD_OFFSET = 8f
        private const val CARD_SCALE = 0.04f
        private const val MAX_ROTATION = 10f
        private const val SWIPE_THRESHOLD = 0.33f
        private const val ANIMATION_DURATION = 300L
    }
}
