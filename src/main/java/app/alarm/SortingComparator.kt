package app.alarm

import org.json.JSONObject

/**
 * Chooses the ordering by mode: 0 orders JSON objects by "t" ascending, 1 orders map entries by
 * value, and any other value orders maps by "minutes" descending.
 */
class SortingComparator(val mode: Int) : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        return when (mode) {
            // optLong yields 0 for a missing "t", so those objects sort first.
            0 -> compareValues((a as JSONObject).optLong("t"), (b as JSONObject).optLong("t"))
            1 -> {
                // Descending by entry value
                val e1 = b as Map.Entry<*, *>
                val e2 = a as Map.Entry<*, *>
                // compareValues treats null as smallest, so entries with null values go last.
                compareValues(e1.value as Long?, e2.value as Long?)
            }
            else -> compareValues((b as Map<*, *>)["minutes"] as Int, (a as Map<*, *>)["minutes"] as Int)
        }
    }
}
