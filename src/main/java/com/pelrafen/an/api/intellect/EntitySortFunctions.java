/*
 * Comparators for intellect Entity objects, usable as method references: one orders by name and
 * the other by extId then type, using Sorting.smartCompareNames for the string parts.
 */
package com.pelrafen.an.api.intellect;

import com.pelrafen.an.model.Sorting;
import com.pelrafen.an.model.intellect.Entity;

import org.jetbrains.annotations.NotNull;

public class EntitySortFunctions {
    public static int compareByName(@NotNull Entity obj1, @NotNull Entity obj2) {
        return Sorting.smartCompareNames(obj1.name, obj2.name);
    }

    public static int compareById(Entity obj1, Entity obj2) {
        // Nulls sort after non-null entities: compareById(null, e) is 1 and compareById(e, null)
        // is -1.
        if (obj1 == null) {
            return obj2 == null ? 0 : 1;
        }
        if (obj2 == null) {
            return -1;
        }

        int result = Sorting.smartCompareNames(obj1.extId, obj2.extId);
        if (result != 0) return result;

        // Ties on extId fall back to type; type must be non-null here or compareTo throws.
        return obj1.type.compareTo(obj2.type);
    }
}
