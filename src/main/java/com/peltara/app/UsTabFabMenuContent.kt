/*
 * Builds the two choices of the expanding action menu, Camera and Gallery, stacked and
 * right-aligned. Each choice first closes the menu by setting fabOpen to false, then starts one of
 * the caller's activity launchers. The camera choice launches capture into shotUri when the CAMERA
 * permission is held, and otherwise asks for that permission.
 */
package com.peltara.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

class UsTabFabMenuContent(
    private val ctx: Context,
    private val takePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    private val shotUri: Uri?,
    private val askCamera: ManagedActivityResultLauncher<String, Boolean>,
    private val pickPhoto: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val fabOpen: MutableState<Boolean>,
) {
    @Composable
    fun androidx.compose.animation.AnimatedVisibilityScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.End) {
            // shotUri must be non-null once the permission is held, or the click throws after the
            // menu has already closed.
            FabChoice(LineIcon.Camera, "Camera") { setUsTabFabOpen(fabOpen, false); if (hasPermission(ctx, android.Manifest.permission.CAMERA)) takePhoto.launch(shotUri!!) else askCamera.launch(android.Manifest.permission.CAMERA) }
            // ImageOnly limits the system picker to images, and the chosen Uri goes to pickPhoto's
            // result callback.
            FabChoice(LineIcon.Gallery, "Gallery") { setUsTabFabOpen(fabOpen, false); pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
        }
    }
}

private fun setUsTabFabOpen(fabOpen: MutableState<Boolean>, open: Boolean) {
    fabOpen.value = open
}
