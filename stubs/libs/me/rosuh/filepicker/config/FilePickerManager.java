// Stand-in for AndroidFilePicker's FilePickerManager (library not served by a registry). from(..)
// starts FilePickerActivity for a result; the chosen path is then read with obtainData().
package me.rosuh.filepicker.config;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class FilePickerManager {

    public static final FilePickerManager INSTANCE = new FilePickerManager();

    private final ArrayList<String> data = new ArrayList<>();

    private FilePickerManager() {
    }

    public FilePickerConfig from(Fragment fragment) {
        return new FilePickerConfig(fragment);
    }

    /** The paths chosen last; the list is the picker's own, so clearing it empties the choice. */
    public List<String> obtainData() {
        return data;
    }
}
