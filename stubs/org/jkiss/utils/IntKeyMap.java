/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.utils;

import java.util.HashMap;

public class IntKeyMap<V> extends HashMap<Integer, V> {
}
