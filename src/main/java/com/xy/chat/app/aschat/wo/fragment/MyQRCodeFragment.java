/*
 * Shows the signed-in user's personal QR code in a full-screen dialog, with their name and avatar.
 * initView reads the user id from shared preferences, looks up the user's contact record, builds a
 * small JSON payload from it and loads the avatar. It then calls composeQrCode, which rounds the
 * avatar's corners and passes it with the payload to the QR utility for a 600 by 600 code. json
 * and logo are fields written by initView and read by composeQrCode, so that call order is
 * required.
 */
package com.xy.chat.app.aschat.wo.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorridex.android.common.dialog.loading.DialogLoading;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.util.CreateQRCodeBitmap;
import com.xy.chat.app.aschat.util.FileUtils;
import com.xy.chat.app.aschat.util.MySharedPreferences;

import java.io.File;

import org.json.JSONObject;

/**
 * @describe：个人二维码fragment
 */

public class MyQRCodeFragment extends MatchParentDialogFragment {

    /**
     * Loading spinner shown while the code is drawn. It is kept as a field so that onDestroy can
     * close it if it is still open.
     */
    private DialogLoading dialogLoading = null;
    private ImageView imageView, callBack;
    private String json;
    private final String type = "qrCode";
    private TextView back;
    private Bitmap logo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wo_qrcode, null);

        initView(view);

        events(view);

        return view;
    }

    /**
     * 初始化qrcode中的用户姓名、头像、二维码
     */
    private void initView(View view) {
        imageView = (ImageView) view.findViewById(R.id.wo_QR_code);
        TextView qrName = (TextView) view.findViewById(R.id.wo_qrcod_name);
        ImageView touxiang = (ImageView) view.findViewById(R.id.qr_touxiang);

        long userId = MySharedPreferences.getUserId(getActivity());
        Lianxiren lianxiren = null;
        try {
            lianxiren = Manager.getInstance().getLianxirenDao().getByLianxirenId(userId);
            JSONObject jsonObject = new JSONObject();
            // The payload has two keys, for example {"type":"qrCode","uniqueIdentifier":"<id>"}.
            // The code carries the contact's unique identifier, not the numeric user id.
            jsonObject.put("type", type);
            jsonObject.put("uniqueIdentifier", lianxiren.getUniqueIdentifier());
            json = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The avatar file is named after the user id; for example, user 42 reads "42_avatar.jpg"
        // in the avatar folder. decodeFile returns null if that file is missing or unreadable.
        logo = BitmapFactory.decodeFile(FileUtils.getAvatarStoragePath(getActivity()) + File.separator + userId + "_avatar.jpg");
        Resources r = getResources();

        // Falling back to the bundled default icon keeps logo non-null, which
        // getRoundedCornerBitmap needs because it reads the bitmap's size.
        if (logo == null) {
            logo = BitmapFactory.decodeResource(r, R.drawable.ic_user);
            Drawable image = ContextCompat.getDrawable(ApplicationContext.getCurrentActivity(), R.drawable.ic_user);
            touxiang.setImageDrawable(image);
        } else {
            touxiang.setImageBitmap(logo);
        }

        if (lianxiren != null) {
            qrName.setText(lianxiren.getLianxirenName());
        }

        composeQrCode();
    }

    /**
     * 绑定返回事件
     */
    private void events(View view) {
        callBack = (ImageView) view.findViewById(R.id.iv_back);
        callBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyQRCodeFragment.this.dismiss();
            }
        });

        back = (TextView) view.findViewById(R.id.tv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyQRCodeFragment.this.dismiss();
            }
        });
    }

    /**
     * 绘制二维码
     */
    public void composeQrCode() {
        dialogLoading = new DialogLoading.Builder(getActivity()).setIsShowMessage(true).setMessage("加载中...").setIsCancelable(false).create();
        dialogLoading.show();
        // Replaces logo with a rounded copy of the same size before it is embedded.
        logo = getRoundedCornerBitmap(logo);
        // Width and height are both 600 px. The remaining arguments go straight to the utility,
        // whose null result is handled below.
        final Bitmap bitmap = CreateQRCodeBitmap.createQRCodeBitmap(json, 600, 600,
                "UTF-8", "H", "1", Color.BLACK, Color.WHITE, logo, 0.2f);

        // composeQrCode is called from onCreateView on the UI thread. There, runOnUiThread runs
        // the task at once, so the dialog is shown and closed within this same call.
        ApplicationContext.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null result shows the default user icon in place of the code.
                if (bitmap == null) {
                    Drawable image = ContextCompat.getDrawable(ApplicationContext.getCurrentActivity(), R.drawable.ic_user);
                    imageView.setImageDrawable(image);
                } else {
                    imageView.setImageBitmap(bitmap);
                }

                if (dialogLoading != null) {
                    dialogLoading.dismiss();
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dialogLoading != null) {
            dialogLoading.dismiss();
        }
    }

    /**
     * Returns a new ARGB bitmap the same size as the input, with its corners cut to a 12 px
     * radius; the input must be non-null.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 12;

        paint.setAntiAlias(true);
        // The canvas starts fully transparent, so everything outside the rounded rectangle stays
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // Only this shape's alpha matters; its grey colour is replaced in the next step.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps source pixels only where the rounded rectangle was drawn. For example, a
        // 100 by 100 avatar keeps every pixel except those in the four 12 px corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
}
