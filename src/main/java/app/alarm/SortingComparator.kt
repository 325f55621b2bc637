package app.alarm

import org.json.JSONObject

class SortingComparator(val mode: Int) : Comparator<Any> {
    override fun compare(o: Any, o1: Any): Int {
        // Any mode besides 0 and 1 sorts maps descending by their Int "minutes" value.
        return when (mode) {
            // Ascending by "t"; optLong treats a missing or non-numeric "t" as 0.
            0 -> compareValues((o as JSONObject).optLong("t"), (o1 as JSONObject).optLong("t"))
            1 -> {
                // Descending by entry value
                val e1 = o1 as Map.Entry<*, *>
                val e2 = o as Map.Entry<*, *>
                compareValues(e1.value as Long?, e2.value as Long?)
            }
            else -> compareValues((o1 as Map<*, *>)["minutes"] as Int, (o as Map<*, *>)["minutes"] as Int)
        }
    }
}
