package unnamed

/** Builds its value on the first get and hands out the same instance after. */
class LazyProvider<T>(initializer: () -> T) {
    private val value by lazy(initializer)

    fun get(): T = value
}
