/*
 * Registers one application lifecycle listener with Expo, a new AliyunPushInitializer; the
 * supplied context is not passed to it.
 */
package com.pribedor.aliyunpush

import android.content.Context

import expo.modules.core.BasePackage
import expo.modules.core.interfaces.ApplicationLifecycleListener

/**
 * Expo package registration for the Aliyun Push module.
 */
class AliyunPushPackage : BasePackage() {
  override fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> =
    listOf(AliyunPushInitializer())
}
