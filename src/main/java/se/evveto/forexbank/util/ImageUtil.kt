/*
 * Turns names and colours into images. Flag drawables are looked up by resource name, with a
 * transparent fallback. A store icon is tinted and drawn into a bitmap, and a colour string
 * becomes a hue-only default map marker. The object holds no state, so its calls can come in any
 * order.
 */
package se.evveto.forexbank.util

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory

import se.evveto.forexbank.R

object ImageUtil {

  /**
   * A null or empty name gives a fully transparent ColorDrawable(0), and so does an unknown name.
   * For an unknown name, getIdentifier returns 0 and getDrawable(0) throws
   * Resources.NotFoundException, which is caught here.
   */
  fun getFlag(context: Context, flagName: String?): Drawable {
    try {
      if (flagName != null && !flagName.isEmpty()) {
        var name = flagName
        if (name == "do") {
          // The drawable for the "do" flag is named "dox"
          name = "dox"
        }
        return drawableWithFlag(context, name)
      }
    } catch (e: Resources.NotFoundException) {
      // fall through
    }

    return ColorDrawable(0)
  }


  fun drawableWithFlag(context: Context, flagName: String): Drawable {
    val resources = context.getResources()
    return resources.getDrawable(resources.getIdentifier(flagName, "drawable", context.packageName))
  }


  @Suppress("DEPRECATION")
  fun getMapMarkerBitmap(context: Context, color: Int): Bitmap {

    val drawable = context.getResources().getDrawable(R.drawable.ic_store_finder, null)
    drawable.setTint(color)

    // The tint takes effect only when the drawable draws, so it is drawn into a new bitmap.
    val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
    drawable.setBounds(0, 0, bitmap.width, bitmap.height)
    drawable.draw(Canvas(bitmap))
    return bitmap
  }


  /**
   * Only the hue is kept: "#0000FF" gives hue 240 and a blue marker, and saturation and brightness
   * are dropped. parseColor throws IllegalArgumentException for a string it can't read.
   */
  fun getMarkerIcon(color: String): BitmapDescriptor {
    val hsv = FloatArray(3)
    Color.colorToHSV(Color.parseColor(color), hsv)
    return BitmapDescriptorFactory.defaultMarker(hsv[0])
  }

}
