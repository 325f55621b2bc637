/*
 * Holds the fixed nine goal category names as a list, plus a lookup from each of those same names
 * to an integer constant built with MapsKt.mapOf.
 */
package app.background;

import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;

public abstract class GoalCategories {
    /**
     * The list fixes the order, starting with study. The map below has the same nine keys in a
     * different order, so iterate this list when order matters.
     */
    public static final List<String> categoryNames = ArraysKt.asList(new String[]{"study", "work", "growth", "money", "health", "sleep", "rest", "social", "faith"});
    public static final Map<String, Integer> categoryColors = MapsKt.mapOf(new Pair[]{new Pair("work",          Integer.valueOf(2131034184)),
                            new Pair("study",         Integer.valueOf(2131034233)),
                            new Pair("faith",         Integer.valueOf(2131034223)),
                    new Pair("health",        Integer.valueOf(2131034236)),
                    new Pair("social",        Integer.valueOf(2131034232)),
                    new Pair("rest",          Integer.valueOf(2131034229)),
                    new Pair("sleep",         Integer.valueOf(2131034225)),
                    new Pair("money",         Integer.valueOf(2131034224)),
                    new Pair("growth",        Integer.valueOf(2131034231))});
}
