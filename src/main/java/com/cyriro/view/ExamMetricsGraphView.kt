/*
 * Draws exam scores as a filled area chart. setExamScores places one ScorePoint per score evenly
 * across the view and builds a closed fill path and an open stroke path through them, then
 * invalidates so that onDraw paints both paths. Both paths reach past each side at mid-height. The
 * listener receives the points after each rebuild.
 */
package com.cyriro.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

import androidx.core.content.ContextCompat

import com.cyriro.clepbiology.R

class ExamMetricsGraphView : View {
  private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val fillPath = Path()
  private val strokePath = Path()
  private val horizontalPadding: Float
  private var listener: ((List<ExamMetricsGraphView.ScorePoint>) -> Unit)? = null

  /**
   * Holds the points from the latest setExamScores call, cleared and refilled on each call.
   */
  internal var points: MutableList<ScorePoint> = ArrayList()

  constructor(context: Context) : super(context) {
    val metrics = resources.displayMetrics

    this.horizontalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metrics)

    this.fillPaint.color = ContextCompat.getColor(context, R.color.primary)
    this.fillPaint.style = Paint.Style.FILL

    this.strokePaint.color = Color.BLACK
    this.strokePaint.style = Paint.Style.STROKE
    this.strokePaint.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, metrics)
    this.strokePaint.strokeCap = Paint.Cap.ROUND
  }

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    val metrics = getResources().displayMetrics

    this.horizontalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metrics)

    this.fillPaint.color = ContextCompat.getColor(context, R.color.primary)
    this.fillPaint.style = Paint.Style.FILL

    this.strokePaint.color = Color.BLACK
    this.strokePaint.style = Paint.Style.STROKE
    this.strokePaint.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, metrics)
    this.strokePaint.strokeCap = Paint.Cap.ROUND
  }

  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    val metrics = getResources().displayMetrics

    this.horizontalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, metrics)

    this.fillPaint.color = ContextCompat.getColor(context, R.color.primary)
    this.fillPaint.style = Paint.Style.FILL

    this.strokePaint.color = Color.BLACK
    this.strokePaint.style = Paint.Style.STROKE
    this.strokePaint.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, metrics)
    this.strokePaint.strokeCap = Paint.Cap.ROUND
  }

  // Maps a score in percent to a y coordinate, 100 at the top and 0 at the bottom
  private fun scoreToY(score: Float): Float {
    if (score == 100f) {
      return 0f
    }
    // With height 200, a score of 75 gives ratio 0.25 and y 50, and a score of 0 gives ratio 1 and
    // y 200.
    val ratio = 1 - score / 100
    return if (ratio > 0) ratio * height else height.toFloat()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    canvas.drawPath(this.fillPath, this.fillPaint)
    canvas.drawPath(this.strokePath, this.strokePaint)
  }

  /**
   * Reads width and height directly, so it should run after layout; before layout both are 0 and
   * every point collapses onto the origin.
   */
  fun setExamScores(examScores: List<Int>) {
    points.clear()
    fillPath.reset()
    strokePath.reset()

    val startPoint = PointF(-this.horizontalPadding, height.toFloat())
    fillPath.moveTo(startPoint.x, startPoint.y)
    fillPath.lineTo(-this.horizontalPadding, (height / 2).toFloat())
    strokePath.moveTo(-this.horizontalPadding, (height / 2).toFloat())
    // Each score gets an equal slot and sits at its centre: width 400 with four scores gives stepX
    // 100 and x at 50, 150, 250 and 350. An empty list divides by zero, but the loop then never
    // runs.
    val stepX = width.toFloat() / examScores.size
    var x = stepX / 2f
    for (score in examScores) {
      val point = ScorePoint(x, scoreToY(score.toFloat()), score)
      points.add(point)
      fillPath.lineTo(point.x, point.y)
      strokePath.lineTo(point.x, point.y)
      x += stepX
    }
    fillPath.lineTo(width + this.horizontalPadding, (height / 2).toFloat())
    strokePath.lineTo(width + this.horizontalPadding, (height / 2).toFloat())
    // Drops to the bottom beyond the right edge and returns to the start so the fill closes along
    // the bottom; the stroke path stays open.
    fillPath.lineTo(width + this.horizontalPadding, height.toFloat())
    fillPath.lineTo(startPoint.x, startPoint.y)
    fillPath.close()
    // Passes the live points list, which the next call clears.
    listener?.invoke(points)
    invalidate()
  }

  fun setListener(listener: (List<ScorePoint>) -> Unit) {
    this.listener = listener
  }

  class ScorePoint(val x: Float, val y: Float, val score: Int)
}
