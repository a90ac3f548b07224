/*
 * Reports whether the host activity holds both coarse and fine location permissions.
 */
package com.velvetro.acframework.util

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.velvetro.acframework.ACHostActivity

/**
 * Returns true only when both checks pass, so granting either one alone gives false.
 */
fun ACHostActivity.hasLocationAccess() =
    ContextCompat.checkSelfPermission(
        this,
        android.Manifest.permission.ACCESS_COARSE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
