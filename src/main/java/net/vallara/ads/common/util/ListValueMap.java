/*
 * HashMap with list values whose clone gives each key a new ArrayList, so lists in the copy can be
 * changed without affecting the original.
 */
package net.vallara.ads.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public final class ListValueMap<K, V> extends HashMap<K, List<V>> {

    /**
     * Map<K, List<V>>, 每个key的值都是一个list.
     */
    public ListValueMap() {
    }

    private ListValueMap(int i) {
        super(i);
    }

    @Override
    public final Object clone() {
        // Presized to the current entry count; the elements inside the lists are shared, not
        // copied.
        ListValueMap<K, V> map = new ListValueMap<K, V>(size());
        Set<Entry<K, List<V>>> entrySet = entrySet();
        for (Entry<K, List<V>> entry : entrySet) {
            map.put(entry.getKey(), new ArrayList<V>(entry.getValue()));
        }
        return map;
    }
}
