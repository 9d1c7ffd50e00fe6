/*
 * Declares an empty package-private class with no members.
 */
package com.gartalin.peacock.util;

class StorageDatabaseHelper {
}
