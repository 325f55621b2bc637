/*
 * Defines the fixed tag names and the resource id shown for each one. TAGS gives the order of the
 * nine tags; the icon map holds the same nine names as keys in a different order, so any listing
 * order has to come from TAGS.
 */
package app.alarm;

import java.util.List;

import collections.ListBuilder;
import collections.MapBuilder;
import kotlin.Pair;

public abstract class TagCatalog {

    /**
     * Each name here also appears as a key in TAG_ICONS.
     */
    public static final List TAGS =
            ListBuilder.of(new String[] {
                "study", "work", "growth", "money", "health", "sleep", "rest", "social", "faith"
            });

    // Tag name to resource id
    public static final Object TAG_ICONS =
            MapBuilder.of(new Pair[] {
                    new Pair("work", Integer.valueOf(2131034180)),
                    new Pair("study", Integer.valueOf(2131034228)),
                    new Pair("faith", Integer.valueOf(2131034218)),
                    new Pair("health", Integer.valueOf(2131034231)),
                    new Pair("social", Integer.valueOf(2131034227)),
                    new Pair("rest", Integer.valueOf(2131034224)),
                    new Pair("sleep", Integer.valueOf(2131034220)),
                    new Pair("money", Integer.valueOf(2131034219)),
                    new Pair("growth", Integer.valueOf(2131034226))
            });
}
