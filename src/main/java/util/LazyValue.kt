package util

/** A value computed by [initializer] on the first [get] and kept from then on. */
class LazyValue<T>(initializer: () -> T) {
    private val value by lazy(initializer)

    fun get(): T = value
}
