// Stand-in for the image editor's IMGEditActivity (library not served by a registry). It edits
// nothing: it hands the picture back unchanged through EditPhotoEvent, with the path and the
// isPhotograph flag it was started with, and closes.
package me.alnerix.imaging;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;

public class IMGEditActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getParcelableExtra("IMAGE_URI");
        if (uri != null) {
            EditPhotoEvent event = new EditPhotoEvent();
            event.imageUri = uri.getPath();
            event.isPhotograph = getIntent().getBooleanExtra("isPhotograph", false);
            EventBus.getDefault().post(event);
        }
        finish();
    }
}
