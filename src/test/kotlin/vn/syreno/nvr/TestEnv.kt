package vn.syreno.nvr

/**
 * Sets (or with null removes) an environment variable of this test JVM, for settings the nvr reads on each use
 * (the pom's surefire argLine opens java.util for it).
 */
@Suppress("UNCHECKED_CAST")
fun setEnv(name: String, value: String?) {
    val env = System.getenv()
    // This rewrites the map behind the read-only view that System.getenv() returns, so later reads
    // in this JVM see the change.
    val m = env.javaClass.getDeclaredField("m").apply { isAccessible = true }.get(env) as MutableMap<String, String>
    if (value == null) m.remove(name) else m[name] = value
}
