/*
 * Loads partner logos with Glide and reshapes each loaded bitmap into a framed, rounded image, or
 * draws an initials placeholder when no logo URL exists. setPartnerLogo and setPlaceholderLogo
 * both take the item name's initials and the same frame width and grey color, then funnel into
 * loadRoundedLogoWithCallbacks. setPlaceholderLogo also passes a fixed corner radius, while
 * setPartnerLogo leaves it null, which makes the result circular. That loader hands Glide either
 * the URL or a locally drawn placeholder bitmap and overrides setResource, so each bitmap Glide
 * delivers is recomposed before it reaches the view. loadImageInto is a separate plain load with
 * no reshaping.
 */
package com.belsaro.helpers

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.belsaro.R
import com.belsaro.api.model.ItemSearchResponse
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition

import kotlin.math.floor

object PartnerLogoHelper {

    fun loadImageInto(url: String, holder: AppCompatImageView, onFailure: (() -> Unit)? = null, onSuccess: (() -> Unit)? = null) {
        // Both listener methods return false, so Glide still does its usual handling and puts the
        // image or error state into the holder; the callbacks only run first.
        Glide.with(holder)
            .load(url)
            .listener(object: RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    onFailure?.invoke()
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    onSuccess?.invoke()
                    return false
                }

            })
            .into(holder)
    }

    fun setPartnerLogo(view: ImageView, dataPartner: ItemSearchResponse.Item, onSuccess: (() -> Unit)? = null, onFailure:(() -> Unit)? = null) {
        setLogoOrPlaceholder(view, dataPartner.logoUrl, dataPartner.name, onSuccess, onFailure)
    }

    private fun setLogoOrPlaceholder(
        view: ImageView,
        url: String?,
        itemName: String,
        onSuccess: (() -> Unit)? = null,
        onFailure:(() -> Unit)? = null
    ) {
        // Initials are computed even when a logo URL exists; the placeholder bitmap itself is only
        // drawn if the URL is null.
        val text = FlagUrlProvider.getInitials(itemName)
        loadRoundedLogoWithCallbacks(
            view,
            url,
            text,
            view.context.resources.getDimension(R.dimen.arg_line),
            ContextCompat.getColor(view.context, R.color.arg_colorGrey5),
            onSuccess = onSuccess,
            onFailure = onFailure,
        )
    }

    fun setPlaceholderLogo(view: ImageView, url: String?, itemName: String) {
        val text = FlagUrlProvider.getInitials(itemName)
        loadRoundedLogo(
            view,
            url,
            text,
            view.context.resources.getDimension(R.dimen.arg_line),
            ContextCompat.getColor(view.context, R.color.arg_colorGrey5),
            view.context.resources.getDimension(R.dimen.arg_hintLogoRadius),
        )
    }

    @Suppress("SameParameterValue")
    private fun <T> loadRoundedLogo(
        view: ImageView,
        url: T?,
        text: String,
        frameWidth: Float,
        frameColor: Int,
        frameRadius: Float? = null,
    ) {
        loadRoundedLogoWithCallbacks(view, url, text, frameWidth, frameColor, frameRadius)
    }

    @Suppress("SameParameterValue")
    private fun <T> loadRoundedLogoWithCallbacks(
        view: ImageView,
        url: T?,
        text: String,
        frameWidth: Float,
        frameColor: Int,
        frameRadius: Float? = null,
        onSuccess: (() -> Unit)? = null,
        onFailure: (() -> Unit)? = null,
    ) {
        // asBitmap makes Glide deliver a Bitmap, which either a URL or the placeholder bitmap can
        // produce; the elvis draws the placeholder right away, on the calling thread, and only
        // when url is null.
        Glide
            .with(view.context)
            .asBitmap()
            .load(url ?: createPlaceholderBitmap(view.context, text))
            .into(object : BitmapImageViewTarget(view) {

                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // Callbacks run after super, so the target has already handled the resource or
                    // the error when they fire.
                    super.onResourceReady(resource, transition)
                    onSuccess?.invoke()
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    onFailure?.invoke()
                }

                override fun setResource(bitmap: Bitmap?) {
                    // A null bitmap yields a null drawable, which clears the view.
                    val drawable: Drawable? = bitmap?.let { loadedBitmap ->
                        val res = view.resources

                        val finalBitmap = Bitmap.createBitmap(
                            loadedBitmap.width,
                            loadedBitmap.height,
                            Bitmap.Config.ARGB_8888
                        )

                        // corner radius lowered by 1 dp to create a rounded frame for icons
                        val roundedFrameWidth = (loadedBitmap.width - frameWidth * 2)
                        val density = Resources.getSystem().displayMetrics.density
                        // Worked example without frameRadius: width 100 and frameWidth 2 give
                        // roundedFrameWidth 96, so iconRadius is 48 and resultRadius 50, making
                        // both the inner mask and the outer clip circles. With frameRadius 8 on a
                        // density-3 screen, the inner corners use 8 and the outer clip uses 11,
                        // one dp larger.
                        val iconRadius = frameRadius ?: (roundedFrameWidth / 2)
                        val resultRadius = if (frameRadius != null) (frameRadius + density) else (loadedBitmap.width / 2f)

                        val srcPaint = Paint()
                        val fillCanvas = Canvas(finalBitmap)

                        // step 1: create a rounded square frame
                        srcPaint.isAntiAlias = true
                        srcPaint.xfermode = null
                        srcPaint.style = Paint.Style.FILL

                        // The opaque rounded rectangle drawn here acts as a mask for the next
                        // step; it uses the bitmap's width for both its right and bottom edges, so
                        // it is a square inset by frameWidth.
                        fillCanvas.drawRoundRect(
                            RectF(
                                frameWidth,
                                frameWidth,
                                loadedBitmap.width - frameWidth,
                                loadedBitmap.width - frameWidth
                            ),
                            iconRadius,
                            iconRadius,
                            srcPaint
                        )

                        // step 2: put an icon inside the frame
                        srcPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                        // SRC_IN keeps the icon only where the mask is opaque. The target
                        // rectangle uses floor(frameWidth), so with frameWidth 1.5 the icon starts
                        // at 1 instead of 1.5 and overlaps the mask edge, and the icon is scaled
                        // to fit that square.
                        fillCanvas.drawBitmap(
                            loadedBitmap,
                            null,
                            RectF(
                                floor(frameWidth),
                                floor(frameWidth),
                                loadedBitmap.width - floor(frameWidth),
                                loadedBitmap.width - floor(frameWidth)
                            ),
                            srcPaint
                        )

                        // step 3: color the border
                        srcPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER)
                        srcPaint.style = Paint.Style.FILL
                        srcPaint.color = frameColor
                        // With DST_OVER, the frame color fills only behind what is already drawn:
                        // the frameWidth ring, the rounded mask corners and any transparent icon
                        // pixels.
                        fillCanvas.drawRect(
                            RectF(
                                0f,
                                0f,
                                loadedBitmap.width.toFloat(),
                                loadedBitmap.height.toFloat()
                            ),
                            srcPaint
                        )

                        // A second bitmap is needed because the composed image is clipped by
                        // drawing it with SRC_IN onto a fresh rounded shape.
                        val resultBitmap = Bitmap.createBitmap(
                            loadedBitmap.width,
                            loadedBitmap.height,
                            Bitmap.Config.ARGB_8888
                        )
                        val resultPaint = Paint()
                        val resultCanvas = Canvas(resultBitmap)

                        // final step: clip result into a circle shape
                        resultPaint.isAntiAlias = true
                        resultPaint.xfermode = null
                        resultPaint.style = Paint.Style.FILL

                        // This full-size rounded rectangle uses resultRadius; when that equals
                        // half the width the output is a circle, and the frame's square corners
                        // are cut away.
                        resultCanvas.drawRoundRect(
                            RectF(
                                0f,
                                0f,
                                loadedBitmap.width.toFloat(),
                                loadedBitmap.height.toFloat()
                            ),
                            resultRadius,
                            resultRadius,
                            resultPaint
                        )

                        resultPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                        resultCanvas.drawBitmap(finalBitmap, 0.0f, 0.0f, resultPaint)

                        // Built with the view's resources, so the drawable takes their display
                        // density.
                        BitmapDrawable(res, resultBitmap)
                    }

                    view.setImageDrawable(drawable)
                }
            })
    }

    private fun createPlaceholderBitmap(context: Context, text: String): Bitmap {
        // The placeholder is square with its side taken from arg_itemLogo; the size is truncated
        // to whole pixels for the bitmap.
        val size = context.resources.getDimension(R.dimen.arg_itemLogo)
        val bitmap = Bitmap.createBitmap(size.toInt(), size.toInt(), Bitmap.Config.ARGB_8888)

        val padding = context.resources.getDimension(R.dimen.arg_thickBorder)
        val center = size / 2
        val innerRadius = context.resources.getDimension(R.dimen.arg_itemPlaceholderInnerBorder)

        val srcPaint = Paint()
        val canvas = Canvas(bitmap)

        // step 1: create white background
        canvas.drawColor(Color.WHITE)
        canvas.drawColor(ContextCompat.getColor(context, R.color.arg_colorGrey5))

        // step 2: draw letter
        srcPaint.textAlign = Paint.Align.CENTER
        srcPaint.textSize = context.resources.getDimension(R.dimen.arg_itemPlaceholderText)
        srcPaint.typeface = ResourcesCompat.getFont(context, R.font.arg_circular_medium)
        // Baseline example: with ascent -30, descent 10 and center 50, the baseline lands at 20 +
        // 50 - 10 = 60, so the glyph box from 30 to 70 is centered on 50.
        srcPaint.color = ContextCompat.getColor(context, R.color.arg_colorGrey20)
        // offset the baseline so the text is vertically centered
        canvas.drawText(text, center, (srcPaint.descent() - srcPaint.ascent()) / 2 + center - srcPaint.descent(), srcPaint)

        // step 3: draw border
        srcPaint.xfermode = null
        srcPaint.style = Paint.Style.STROKE
        srcPaint.color = ContextCompat.getColor(context, R.color.arg_colorGrey10)
        srcPaint.strokeWidth = padding
        // The ring is stroked centered on innerRadius, so half of the padding-wide stroke lies
        // inside that radius and half lies outside.
        canvas.drawCircle(center, center, innerRadius, srcPaint)

        return bitmap
    }

}
