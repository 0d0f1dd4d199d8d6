/*
 * Shows one image file full screen in a zoomable SubsamplingScaleImageView and closes on tap; the
 * path comes from the "imagePath" argument, which the caller sets before show.
 */
package com.xy.chat.app.aschat.wo.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.util.ImageUtil;

public class ExceptionFeedbackEnlargeFragment extends MatchParentDialogFragment {
    /**
     * Computed once, when the class is first used, from the display metrics of the activity
     * current at that moment, so a later rotation or a different activity does not change it.
     */
    public final static int currentWidth = ApplicationContext.getCurrentActivity().getResources().getDisplayMetrics().widthPixels;
    public final static int currentHeight = ApplicationContext.getCurrentActivity().getResources().getDisplayMetrics().heightPixels;

    private View view;
    /**
     * Pixel density of the current activity, read once per instance.
     */
    private float scale = ApplicationContext.getCurrentActivity().getResources().getDisplayMetrics().density;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.wo_exception_image_enlarge, container, false);

        Bundle bundle = getArguments();
        String imagePath = bundle.getString("imagePath");
        // The requested size is the screen's pixel size times the density; for example, a 1080 by
        // 1920 screen at density 3.0 asks for 3240 by 5760.
        Bitmap bitmap = ImageUtil.createScaledBitmap(imagePath, Math.round(currentWidth * scale), Math.round(currentHeight * scale));
        SubsamplingScaleImageView imageViewer = (SubsamplingScaleImageView) view.findViewById(R.id.imageViewer);
        imageViewer.setImage(ImageSource.bitmap(bitmap));

        events();
        return view;
    }

    private void events() {
        ((SubsamplingScaleImageView) view.findViewById(R.id.imageViewer)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any tap on the image viewer closes the dialog.
                dismiss();
            }
        });
    }
}
