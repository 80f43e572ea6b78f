/*
 * Registers AlipayModule with React Native; the package has no view managers.
 */
package com.pribedor.cn.alipay

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class AlipayPackage : ReactPackage {
    /**
     * Creates a new AlipayModule bound to the given context on each call; Host keys the list by
     * getName(), so JavaScript-side calls address it as "AlipayModule.function".
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(AlipayModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
