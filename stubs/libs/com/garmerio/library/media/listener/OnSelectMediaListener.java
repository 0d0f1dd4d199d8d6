// Stand-in for the camera recorder's OnSelectMediaListener (library not served by a registry).
package com.garmerio.library.media.listener;

import java.util.List;

public interface OnSelectMediaListener {

    void onSelectMedia(List<String> paths);
}
