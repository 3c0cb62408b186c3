package com.galnotra.sdk.base.spi

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** A service from [ServiceManager]; reading it throws when the module is absent. */
class ServiceProperty<T : Any>(private val clazz: Class<T>) : ReadOnlyProperty<Any?, T> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return ServiceManager.getInstance().get(clazz)
            ?: throw IllegalStateException("service ${clazz.name} is not available")
    }
}

/** A service from [ServiceManager]; null when the module is absent. */
class NullableServiceProperty<T : Any>(private val clazz: Class<T>) : ReadOnlyProperty<Any?, T?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): T? {
        return ServiceManager.getInstance().get(clazz)
    }
}
