// Stand-in for AndroidFilePicker's FilePickerConfig (library not served by a registry): what
// FilePickerManager.from(..) returns.
package me.rosuh.filepicker.config;

import android.content.Intent;
import android.support.v4.app.Fragment;

import me.rosuh.filepicker.FilePickerActivity;

public class FilePickerConfig {

    private final Fragment fragment;

    FilePickerConfig(Fragment fragment) {
        this.fragment = fragment;
    }

    /** Single choice is the only mode this stand-in has: a tap on a file chooses it. */
    public FilePickerConfig enableSingleChoice() {
        return this;
    }

    public void forResult(int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.getActivity(), FilePickerActivity.class), requestCode);
    }
}
