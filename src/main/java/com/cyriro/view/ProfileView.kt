/*
 * Shows a user's avatar or a default logo, clipped to a circle with an optional coloured ring.
 * Children from the inflated view_profile layout are drawn into an offscreen bitmap created in
 * onLayout. dispatchDraw then paints that bitmap through a BitmapShader as a filled circle.
 * bindUser and showImageUrl choose between loadImage, which fetches a bitmap with Glide, and
 * showDefaultImage, which shows the logo over the coloured backing view. showBorder decides
 * whether the ring is drawn.
 */
package com.cyriro.view

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Shader
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.cyriro.cache.AppUser
import com.cyriro.clepbiology.R
import timber.log.Timber

class ProfileView : FrameLayout {
  /**
   * Looked up on first access, which must come after initView inflates the layout; before that,
   * findViewById finds nothing.
   */
  private val profileImageLazy = lazy(LazyThreadSafetyMode.NONE) { findViewById<ImageView>(R.id.profileImageView) }
  val profileImageView: ImageView by profileImageLazy

  private val textViewLazy = lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.textView) }
  val textView: TextView by textViewLazy

  private val viewColorLazy = lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.color) }
  val viewColor: View by viewColorLazy


  internal var borderWidth: Int = 0
  private val borderPaint: Paint
  private val imagePaint: Paint
  /**
   * Null until the first layout pass; dispatchDraw returns early while it is null, so nothing is
   * drawn.
   */
  private var workCanvas: Canvas? = null
  private var showBorder: Boolean = false

  constructor(context: Context) : super(context) {
    initView(context)
  }

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    initView(context)
  }

  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    initView(context)
  }

  fun bindProfile(visible: Boolean, user: AppUser?) {
    textView.visibility = if (visible) View.VISIBLE else View.GONE
    bindUser(user)
  }

  /**
   * Hides the text and the ring, unlike bindUser, which shows the ring for a non-null user.
   */
  fun showImageUrl(url: String?) {
    textView.visibility = View.GONE
    showBorder = false
    loadImage(url)
  }

  private fun loadImage(url: String?) {
    if (url == null) {
      Timber.d("No url for image. Setting default image")
      showDefaultImage()
    } else {
      Timber.d("loading image with url $url")
      val options = RequestOptions()
        .placeholder(ColorDrawable(ContextCompat.getColor(context, R.color.pale_grey)))
      // The view's context must be an Activity, or this cast throws ClassCastException.
      Glide.with(context as Activity)
        .asBitmap()
        .apply(options)
        .load(url)
        .listener(object : RequestListener<Bitmap> {
          override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
            showDefaultImage()
            Timber.e(e, "Failed to download image")
            // Returning true tells Glide the failure is handled, so the target's own failure
            // callback is not called and the default image stays.
            return true
          }

          override fun onResourceReady(
            resource: Bitmap, model: Any, target: Target<Bitmap>, dataSource: DataSource, isFirstResource: Boolean
          ): Boolean {
            viewColor.visibility = View.GONE
            profileImageView.scaleType = ImageView.ScaleType.CENTER_CROP
            profileImageView.setImageBitmap(resource)
            Timber.d("Image loaded")
            // Returning false lets Glide still deliver the bitmap into profileImageView as usual.
            return false
          }
        })
        .into(profileImageView)
    }
  }

  private fun showDefaultImage() {
    viewColor.visibility = View.VISIBLE
    profileImageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
    profileImageView.setImageResource(R.drawable.logo_white)
  }

  fun bindUser(user: AppUser?) {
    if (user == null) {
      showBorder = false
      showDefaultImage()
    } else {
      showBorder = true
      loadImage(user.avatarUrl)
    }
  }

  override fun dispatchDraw(canvas: Canvas) {
    // Children are drawn into an offscreen bitmap, which is then drawn clipped to a circle via the shader
    workCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
    super.dispatchDraw(workCanvas ?: return)

    val halfWidth = (width / 2).toFloat()
    val cx = halfWidth
    val cy = (height / 2).toFloat()
    // Inset by half the border so the stroke, centred on the radius, stays inside the view: width
    // 100 and borderWidth 6 give radius 47.
    val radius = halfWidth - borderWidth / 2
    canvas.drawCircle(cx, cy, radius, imagePaint)

    if (showBorder) {
      canvas.drawCircle((canvas.width / 2).toFloat(), (canvas.height / 2).toFloat(), radius, borderPaint)
    }
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)

    // The bitmap and shader are rebuilt only when size or position changed; Bitmap.createBitmap
    // throws if width or height is 0.
    if (changed) {
      val canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
      val shader = BitmapShader(canvasBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
      workCanvas = Canvas(canvasBitmap)
      imagePaint.shader = shader
    }
  }

  private fun initView(context: Context) {
    LayoutInflater.from(context).inflate(R.layout.view_profile, this)
    setWillNotDraw(false)
    setLayerType(View.LAYER_TYPE_SOFTWARE, null)

    profileImageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
    profileImageView.setImageResource(R.drawable.logo_white)

    borderWidth = resources.getDimensionPixelSize(R.dimen.avatar_border_width)

    borderPaint.style = Paint.Style.STROKE
    borderPaint.isAntiAlias = true
    borderPaint.color = ContextCompat.getColor(context, R.color.primary)
    borderPaint.strokeWidth = borderWidth.toFloat()

    imagePaint.isAntiAlias = true
  }

  /**
   * Runs before any secondary constructor body, so both paints exist when initView configures
   * them.
   */
  init {
    borderPaint = Paint()
    imagePaint = Paint()
  }
}
