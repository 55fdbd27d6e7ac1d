/* Stand-in for the host tool's API: only what this plug-in and its example call. */
package org.jkiss.utils;

public record Pair<T1, T2>(T1 getFirst, T2 getSecond) {
}
