package com.sh.camera.fragments

import com.sh.camera.core.CameraUtils

/** The permissions to ask for, the same set that CameraUtils.hasPermissions checks. */
fun requiredPermissions() = CameraUtils.PERMISSIONS_REQUIRED
