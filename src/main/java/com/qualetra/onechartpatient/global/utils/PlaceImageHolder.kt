/*
 * Loads location and doctor images into ImageViews with Glide, using a shaped local placeholder
 * that also shows on load errors. Both loaders build their options through getPlaceImageHolder,
 * which decodes a drawable resource and shapes it by a type string. Location images skip the
 * network when the URL is blank or marks a placeholder.
 */
package com.qualetra.onechartpatient.global.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView

import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.qualetra.onechartpatient.R

class PlaceImageHolder {
    companion object{

        /*
            method to customize the image holder
            params: context, drawableId = integer, type = string
            return type: RequestOptions
         */
        fun getPlaceImageHolder(context: Context, drawableId: Int, type: String): RequestOptions {
            val placeholderBitmap = BitmapFactory.decodeResource(context.resources, drawableId)
            val rd: RoundedBitmapDrawable =
                RoundedBitmapDrawableFactory.create(context.resources, placeholderBitmap)
            // Only Circular and Radius change the shape; any other type string leaves the bitmap
            // with square corners.
            when(type) {
                Constants.Circular -> rd.isCircular = true
                Constants.Radius -> rd.cornerRadius = 100.0f
            }
            // Original and transformed results are both cached on disk and sized to 100 by 100
            // pixels. The same shaped drawable serves as the placeholder and the error image.
            return RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(100, 100)
                .placeholder(rd)
                .error(rd)
        }

        /*
            method to load the location image into the view
            params: context, url = nullable string, imageView
        */
        fun getLocationImage(context: Context, url: String?, imageView: ImageView) {
            // url must be non-null, since the !! throws before either check. A URL containing
            // Constants.imageCheck, or a blank one, loads the bundled placeholder with 10-pixel
            // corners instead of fetching anything.
            if ((url!!.contains(Constants.imageCheck)) || url.isBlank()) {
                Glide.with(context)
                    .load(R.drawable.ic_location_placeholder)
                    .fitCenter()
                    .transform(RoundedCorners(10))
                    .into(imageView)
            }
            else {
                val requestOptions = getPlaceImageHolder(
                    context, R.drawable.ic_location_placeholder,
                    Constants.Radius)

                Glide.with(context)
                    .load(url)
                    .centerCrop()
                    .transform(CenterCrop(), RoundedCorners(10))
                    .apply(requestOptions)
                    .into(imageView)
            }
        }

        /*
            method to get doctor profile image from Image URL(s)
            params: context, url = nullable string, imageView
        */
        fun getDoctorProfile(context: Context, url: String?, imageView: ImageView) {
            // The url is passed to Glide without a null check, so the circular placeholder options
            // decide what shows when it cannot be loaded.
            val requestOptions = getPlaceImageHolder(
                context, R.drawable.ic_care_team_placeholder,
                Constants.Circular)

            Glide.with(context)
                .load(url)
                .centerCrop()
                .transform(CircleCrop())
                .apply(requestOptions)
                .into(imageView)
        }
    }
}
