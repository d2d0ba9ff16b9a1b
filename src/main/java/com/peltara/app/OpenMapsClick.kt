/*
 * Click handler that passes a possibly null latitude and longitude, a label, the column scope and
 * the context to showLocation.
 */
package com.peltara.app

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope

class OpenMapsClick(
  private val latitude: Double?,
  private val longitude: Double?,
  private val label: String,
  private val scope: ColumnScope,
  private val context: Context,
) : () -> Unit {
  override fun invoke() {
    showLocation(latitude, longitude, label, scope, context)
  }
}
