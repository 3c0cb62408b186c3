/*
 * Builds service property delegates from the reified type's Java class, one non-null and one
 * nullable.
 */
package com.galnotra.sdk.base.spi

inline fun <reified T :Any> inject ():ServiceProperty<T>{
  return ServiceProperty(T::class.java)
}

inline fun <reified T :Any> injectOrNull ():NullableServiceProperty<T>{
  return NullableServiceProperty(T::class.java)
}
