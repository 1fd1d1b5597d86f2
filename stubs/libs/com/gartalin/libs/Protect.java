/*
 * Stand-in for the maker's protection check in its library com.gartalin.libs, which no registry
 * serves. It always refuses: FileBrowser then calls finish() as its code says.
 */
package com.gartalin.libs;

public class Protect {
    public static boolean verify() {
        return false;
    }
}
