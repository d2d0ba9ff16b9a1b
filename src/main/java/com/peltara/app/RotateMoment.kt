/*
 * Suspend wrapper that passes the context and moment to rotateMoment.
 */
package com.peltara.app

import android.content.Context

suspend fun onRotateMoment(ctx: Context, m: Moment) {
    rotateMoment(ctx, m)
}
