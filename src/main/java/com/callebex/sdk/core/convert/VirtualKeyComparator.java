package com.callebex.sdk.core.convert;

import com.callebex.sdk.api.dto.rest.RestVirtualKey;

import java.util.Comparator;

/**
 * Class to sort Virtual key by index ascending.
 */
final class VirtualKeyComparator implements Comparator {

    @Override
    public int compare(Object virtualKey1, Object virtualKey2) {
        // Raw Comparator: the elements must be RestVirtualKey or this throws ClassCastException.
        return compareKeys((RestVirtualKey) virtualKey1, (RestVirtualKey) virtualKey2);
    }

    /**
     * Compare two virtual keys index.
     *
     * @param virtualKey1 First key to compare.
     * @param virtualKey2 Second key to compare.
     * @return <0 if virtual1 precedes virtual2, 0 virtual1 equals virtual2 or >0 if it's the 2nd.
     */
    public int compareKeys(RestVirtualKey virtualKey1, RestVirtualKey virtualKey2) {
        // Ascending by index, for example 0, 1, 2. Indexes must be non-null, and two keys with the
        // same index compare equal.
        return virtualKey1.getIndex().compareTo(virtualKey2.getIndex());
    }
}
