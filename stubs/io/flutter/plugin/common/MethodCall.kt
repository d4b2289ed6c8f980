// Stand-in for Flutter's MethodCall: the method name and its arguments as the standard codec
// delivers them (whole numbers as Int when they fit 32 bits, else Long; bytes as ByteArray; lists
// and maps).
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {

    /** The argument under [key] of a map argument; null without arguments. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = when (arguments) {
        null -> null
        is Map<*, *> -> arguments[key] as T?
        else -> throw ClassCastException("arguments are not a map")
    }
}
