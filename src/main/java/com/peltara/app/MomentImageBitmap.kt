/*
 * Passes all arguments unchanged to momentBitmap and returns its nullable bitmap.
 */
package com.peltara.app

import android.content.Context
import android.graphics.Bitmap

fun momentImageBitmap(ctx: Context, m: Moment, maxSide: Int): Bitmap? =
    momentBitmap(ctx, m, maxSide)
