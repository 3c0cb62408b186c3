/*
 * Exposes thirteen string values, each read through its own public getter. Every getter reads a
 * private lazy holder, so that holder's initializer runs once, on the first read, and the result
 * is cached. Kotlin's default lazy mode is synchronized, so concurrent first reads still compute
 * each value once.
 */
package com.galnotra.sdk.logalihelper

object LogaliHelperStrings {

    
    private val lazyString1 = lazy {
        ""
    }

    
    private val lazyString2 = lazy {
        ""
    }

    
    private val lazyString3 = lazy {
        ""
    }

    
    private val lazyString4 = lazy {
        ""
    }

    
    private val lazyString5 = lazy {
        ""
    }

    
    private val lazyString6 = lazy {
        ""
    }

    
    private val lazyString7 = lazy {
        ""
    }

    
    private val lazyString8 = lazy {
        ""
    }

    
    private val lazyString9 = lazy {
        ""
    }

    
    private val lazyString10 = lazy {
        ""
    }

    
    private val lazyString11 = lazy {
        ""
    }

    
    private val lazyString12 = lazy {
        ""
    }

    
    private val lazyString13 = lazy {
        ""
    }

    
    /**
     * The getters are not declared in numeric order, but each one reads the lazyString holder with
     * the same number.
     */
    val string2: String get() = lazyString2.value
    
    val string1: String get() = lazyString1.value
    
    val string6: String get() = lazyString6.value
    
    val string4: String get() = lazyString4.value
    
    val string5: String get() = lazyString5.value
    
    val string8: String get() = lazyString8.value
    
    val string13: String get() = lazyString13.value
    
    val string12: String get() = lazyString12.value
    
    val string10: String get() = lazyString10.value
    
    val string11: String get() = lazyString11.value
    
    val string3: String get() = lazyString3.value
    
    val string9: String get() = lazyString9.value
    
    val string7: String get() = lazyString7.value
}
