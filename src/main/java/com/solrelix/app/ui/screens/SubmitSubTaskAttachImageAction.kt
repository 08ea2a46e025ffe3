/*
 * Wraps an image-picker launcher as a no-argument action, so a button can open the system media
 * picker without holding the launcher itself.
 */
package com.solrelix.app.ui.screens

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

private class SubmitSubTaskAttachImageAction(imageLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>) : () -> Unit {
    private val imageLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>> = imageLauncher

    override fun invoke() {
        // ImageOnly limits the picker to images. Whatever the user picks comes back through the
        // launcher's own callback as a list of URIs, not through this action.
        imageLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
}
