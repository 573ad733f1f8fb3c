/*
 * Static wrappers that build unmodifiable sets of one, three or six elements by passing the
 * arguments to java.util.Set.of.
 */
package backport

// Backport of java.util.Set.of
object ExternalSyntheticBackport0 {
    @JvmStatic
    fun setOf(e: Any): Set<Any> {
        return java.util.Set.of(*arrayOf<Any>(e))
    }

    @JvmStatic
    fun setOf(e0: Any, e1: Any, e2: Any): Set<Any> {
        // Set.of throws IllegalArgumentException on duplicate elements, so equal arguments fail
        // rather than merge.
        return java.util.Set.of(*arrayOf(e0, e1, e2))
    }

    @JvmStatic
    fun setOf(e0: Any, e1: Any, e2: Any, e3: Any, e4: Any, e5: Any): Set<Any> {
        return java.util.Set.of(*arrayOf(e0, e1, e2, e3, e4, e5))
    }
}
