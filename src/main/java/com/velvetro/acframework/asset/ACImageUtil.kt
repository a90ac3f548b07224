/*
 * Loads bitmaps from the app's files directory, or from its assets when that fails, and keeps them
 * in one process-wide LruCache shared by setDrawableFromCache and getBitmap. Whichever of the two
 * runs first creates the cache, sized from the ActivityManager memory class. setDrawable is the
 * entry point for views: it sends image file names to the cached path and numeric strings to
 * drawable resources.
 */
package com.velvetro.acframework.asset

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.util.LruCache
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream

private const val TAG = "ACImageUtil"

/**
 * The default LruCache sizeOf counts each entry as 1, so the limit is a number of bitmaps. For
 * example, memory class 256 allows 128 entries before the least recently used one is evicted.
 */
private var memCache: LruCache<String, Bitmap>? = null

@JvmOverloads
fun setDrawable(ctx: Context?, fileName: String?, iv: ImageView, adjustViewBounds: Boolean = true): Boolean {
    if (!fileName.isNullOrEmpty()) {
        if (fileName.endsWith(".png") || fileName.endsWith(".jpg")) {
            return setDrawableFromCache(ctx, fileName, iv, adjustViewBounds)
        } else {
            return try {
                setDrawable(ctx, fileName.toInt(), iv)
            } catch (e: NumberFormatException) {
                setDrawableFromCache(ctx, fileName + ".png", iv, adjustViewBounds)
            }
        }
    }
    return false
}

/**
 * Returns false when ctx or iv is null or when the resource gives no drawable.
 */
private fun setDrawable(ctx: Context?, id: Int, iv: ImageView?): Boolean {
    if (ctx != null) {
        val drawable = ResourcesCompat.getDrawable(ctx.resources, id, null)
        if (drawable != null) {
            if (iv != null) {
                iv.setImageDrawable(drawable)
                return true
            }
        }
    }
    return false
}

/**
 * The cache key is the relative file name, so a cached bitmap is reused whether it first came from
 * filesDir or from the assets.
 */
private fun setDrawableFromCache(ctx: Context?, fileName: String?, iv: ImageView?, adjustViewBounds: Boolean): Boolean {
    if (ctx != null && fileName != null && iv != null) {
        var bitmap: Bitmap?
        var cache = memCache
        if (cache == null) {
            // cache size: half of the app's memory class
            val manager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val maxMemory = manager.memoryClass
            cache = LruCache(maxMemory / 2)
            memCache = cache
        }

        bitmap = cache.get(fileName)

        // FileInputStream throws when the local file is missing, which triggers the asset
        // fallback; if the asset can't be opened either, the method returns false. decodeStream
        // returns null instead of throwing for undecodable data, which ends in the final false.
        if (bitmap == null) {
            try {
                try {
                    val file = File(ctx.filesDir, fileName)
                    bitmap = BitmapFactory.decodeStream(FileInputStream(file))
                } catch (e: Exception) {
                    bitmap = BitmapFactory.decodeStream(BufferedInputStream(ctx.resources.assets.open(fileName)))
                }
            } catch (e: Exception) {
                return false
            }

            try {
                System.gc()
                if (bitmap != null) {
                    // memCache holds the same instance as the local cache, which was assigned
                    // above.
                    memCache?.put(fileName, bitmap)
                    // The view is changed only when a bitmap was obtained; on failure it keeps its
                    // previous image and bounds setting.
                    iv.adjustViewBounds = adjustViewBounds
                    iv.setImageBitmap(bitmap)
                    return true
                }
            } catch (e: Exception) {
                return false
            }
        } else {
            iv.adjustViewBounds = adjustViewBounds
            iv.setImageBitmap(bitmap)
            return true
        }
    } else {
        Log.e(TAG, "setDrawableFromCache: ctx, filename or imageview was null")
        return false
    }
    return false
}

/**
 * Uses the same lookup and shared cache as setDrawableFromCache but touches no view. Returns null
 * when an input is null or when neither source decodes, printing any exception.
 */
fun getBitmap(ctx: Context?, fileName: String?): Bitmap? {
    if (ctx != null && fileName != null) {
        var bitmap: Bitmap?
        var cache: LruCache<String, Bitmap>? = memCache
        if (cache == null) {
            // cache size: half of the app's memory class
            val manager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val maxMemory = manager.memoryClass
            cache = LruCache<String, Bitmap>(maxMemory / 2)
            memCache = cache
        }

        bitmap = cache.get(fileName)

        if (bitmap == null) {
            var tmp: Bitmap? = null
            try {
                try {
                    val file = File(ctx.filesDir, fileName)
                    tmp = BitmapFactory.decodeStream(FileInputStream(file))
                } catch (e: Exception) {
                    tmp = BitmapFactory.decodeStream(BufferedInputStream(ctx.resources.assets.open(fileName)))
                }

                System.gc()
                if (tmp != null) {
                    memCache?.put(fileName, tmp)
                    bitmap = tmp
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return bitmap
    } else {
        Log.e(TAG, "getBitmap: ctx, or filename was null")
        return null
    }
}
