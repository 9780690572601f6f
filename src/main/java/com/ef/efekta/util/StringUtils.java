/*
 * Helpers for string sets and lists, built on Guava's Sets.intersection view.
 */
package com.ef.efekta.util;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class StringUtils {
    /**
     * A LinkedHashSet never holds duplicates, so the result has the same elements in the same
     * order. Sets of size 0 or 1 come back as the same instance; larger ones come back as a new
     * copy.
     */
    public static LinkedHashSet<String> trimDuplicatedElementsIn(LinkedHashSet<String> list) {
        if (list.size() <= 1)
            return list;
        return new LinkedHashSet<>(list);
    }

    private static Set<String> intersection(final Set<String> set1, final Set<String> set2) {
        return Sets.intersection (set1, set2);
    }

    /**
     * Order is ignored, and repeated entries in subList make the result false: for ["a","a"] the
     * intersection {a} has size 1, not 2. An empty subList gives true.
     */
    public static boolean isSublist(List<String> superList, List<String> subList) {
        Set<String> intersectionSet = intersection(new HashSet<String>(superList), new HashSet<>(subList));
        return intersectionSet.containsAll(subList) && intersectionSet.size() == subList.size();
    }

    public static boolean isSublist(LinkedHashSet<String> superList, LinkedHashSet<String> subList) {
        Set<String> intersectionSet = intersection(superList, subList);
        return intersectionSet.containsAll(subList) && intersectionSet.size() == subList.size();
    }
}
