// Stand-in for the host's SemVer: MAJOR.MINOR.PATCH[-PRE][+BUILD] with semantic-versioning precedence.
package com.intellij.util.text

class SemVer(val rawVersion: String, val major: Int, val minor: Int, val patch: Int, val preRelease: String?) : Comparable<SemVer> {
    val parsedVersion: String get() = "$major.$minor.$patch" + (preRelease?.let { "-$it" } ?: "")

    override fun compareTo(other: SemVer): Int {
        compareValuesBy(this, other, { it.major }, { it.minor }, { it.patch }).let { if (it != 0) return it }
        val a = preRelease?.split('.') ?: return if (other.preRelease == null) 0 else 1
        val b = other.preRelease?.split('.') ?: return -1
        for ((x, y) in a.zip(b)) {
            val (nx, ny) = x.toIntOrNull() to y.toIntOrNull()
            val c = when {
                nx != null && ny != null -> nx.compareTo(ny)
                nx != null -> -1
                ny != null -> 1
                else -> x.compareTo(y)
            }
            if (c != 0) return c
        }
        return a.size.compareTo(b.size)
    }

    override fun equals(other: Any?): Boolean = other is SemVer && compareTo(other) == 0
    override fun hashCode(): Int = parsedVersion.hashCode()
    override fun toString(): String = rawVersion

    companion object {
        private val REGEX = Regex("""(\d+)\.(\d+)\.(\d+)(?:-([0-9A-Za-z.-]+))?(?:\+[0-9A-Za-z.-]+)?""")

        @JvmStatic
        fun parseFromText(text: String?): SemVer? {
            val m = text?.let { REGEX.matchEntire(it) } ?: return null
            val (major, minor, patch, pre) = m.destructured
            return SemVer(text, major.toInt(), minor.toInt(), patch.toInt(), pre.ifEmpty { null })
        }
    }
}
