/*
 * Stand-in for the Android Support Library's ArraySet, which no reachable registry serves in a
 * usable version: a plain Set.
 */
package android.support.v4.util;

import java.util.HashSet;

/**
 * Hash-backed here; the library's ArraySet keeps arrays.
 */
public class ArraySet<E> extends HashSet<E> {
}
