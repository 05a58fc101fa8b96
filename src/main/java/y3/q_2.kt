package y3

object q_2 {
    /** Null-safe equality of two values. */
    @JvmStatic
    fun w0(a: Any?, b: Any?): Boolean = a == b
}
