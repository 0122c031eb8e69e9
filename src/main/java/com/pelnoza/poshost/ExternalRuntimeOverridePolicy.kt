package com.pelnoza.poshost

import android.content.pm.ApplicationInfo

// Overrides are only honoured in debuggable builds.
internal fun externalRuntimeOverridesAllowed(applicationFlags: Int): Boolean =
  applicationFlags and ApplicationInfo.FLAG_DEBUGGABLE != 0
