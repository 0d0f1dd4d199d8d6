// Stand-in for the camera recorder's DVMediaType (library not served by a registry).
package com.garmerio.library.media.enumtype;

public enum DVMediaType {
    VIDEO
}
