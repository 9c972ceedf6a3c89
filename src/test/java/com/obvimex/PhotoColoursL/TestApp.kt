package com.obvimex.PhotoColoursL

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider

/** The intent that the launcher sends, resolved from the manifest. */
fun launcherIntent(): Intent {
    val context = ApplicationProvider.getApplicationContext<Context>()
    return requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
}
