// Stand-in for Commit451's InkPageIndicator (JitPack only, not served): one dot a page of a ViewPager, the
// current page's dot in the theme's accent colour, the others in a faded one.
package com.commit451.inkpageindicator

import android.content.Context
import android.database.DataSetObserver
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.viewpager.widget.ViewPager

class InkPageIndicator @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), ViewPager.OnPageChangeListener {

    /**
     * Dot size, gap and colours are fixed here, 8dp, 12dp and the theme's accent, and layout
     * attributes are ignored, while the library reads them from its own attributes.
     */
    private val dotDiameter = 8 * resources.displayMetrics.density
    private val dotGap = 12 * resources.displayMetrics.density
    private val selectedPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val unselectedPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var viewPager: ViewPager? = null
    private var pageCount = 0
    private var currentPage = 0

    private val dataSetObserver = object : DataSetObserver() {
        override fun onChanged() {
            updatePageCount()
        }
    }

    init {
        val value = TypedValue()
        val color = if (context.theme.resolveAttribute(android.R.attr.colorAccent, value, true)) value.data else Color.WHITE
        selectedPaint.color = color
        unselectedPaint.color = Color.argb(Color.alpha(color) * 2 / 5, Color.red(color), Color.green(color), Color.blue(color))
    }

    fun setViewPager(viewPager: ViewPager) {
        this.viewPager?.removeOnPageChangeListener(this)
        this.viewPager = viewPager
        viewPager.addOnPageChangeListener(this)
        viewPager.adapter?.registerDataSetObserver(dataSetObserver)
        currentPage = viewPager.currentItem
        updatePageCount()
    }

    private fun updatePageCount() {
        pageCount = viewPager?.adapter?.count ?: 0
        currentPage = currentPage.coerceIn(0, maxOf(pageCount - 1, 0))
        requestLayout()
        invalidate()
    }

    /**
     * Empty in this stub, so the selected dot just jumps to the new page, unlike the library,
     * which animates the ink moving between dots.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
        currentPage = position
        invalidate()
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val desiredWidth = paddingLeft + paddingRight +
                (pageCount * dotDiameter + maxOf(pageCount - 1, 0) * dotGap).toInt()
        val desiredHeight = paddingTop + paddingBottom + dotDiameter.toInt()
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (pageCount == 0) {
            return
        }
        val radius = dotDiameter / 2
        val contentWidth = pageCount * dotDiameter + (pageCount - 1) * dotGap
        val startX = paddingLeft + (width - paddingLeft - paddingRight - contentWidth) / 2 + radius
        val centerY = paddingTop + (height - paddingTop - paddingBottom) / 2f
        for (page in 0 until pageCount) {
            val paint = if (page == currentPage) selectedPaint else unselectedPaint
            canvas.drawCircle(startX + page * (dotDiameter + dotGap), centerY, radius, paint)
        }
    }
}
