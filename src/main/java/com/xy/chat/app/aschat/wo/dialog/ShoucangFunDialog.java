/*
 * Bottom sheet of actions for one saved favourite item, given its id, numeric type and content.
 * The type decides which actions appear: types 3, 6, 21 and 31 reveal a save button, and types 2
 * and 5 hide the send button. Delete first asks for confirmation, then posts the id to the
 * gateway's favourite-delete endpoint. On success it shows a toast and posts a
 * ShoucangDeleteEvent, and on failure it shows the exception message. Send opens a picker fragment
 * with the type and content, save passes both to ImageUtil, and send, save and cancel close the
 * sheet at once, while delete closes it after either answer to its prompt.
 */
package com.xy.chat.app.aschat.wo.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.ImageUtil;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TipsListener;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.wo.evenBus.ShoucangDeleteEvent;
import com.xy.chat.app.aschat.wo.fragment.ShoucangPickerFragment;
import com.xy.chat.app.aschat.xiaoxi.dialog.MatchParentBottomSheetDialog;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class ShoucangFunDialog extends MatchParentBottomSheetDialog {
    private Activity activity;
    private String content;
    private long id;

    /**
     * Numeric kind of the favourite; it picks which buttons are visible and is passed on to the
     * picker and to ImageUtil.saveImage.
     */
    private int type;
    private TextView textViewSend;
    /**
     * Stays null unless onCreate looks it up for one of the saveable types; initBindEvents checks
     * for null before attaching a listener.
     */
    private TextView textViewSave;

    public ShoucangFunDialog(Activity activity
            , long id , int type , String content) {
        super(activity);
        this.activity = activity;
        this.id = id;
        this.type = type;
        this.content = content;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.wo_shoucang_fun);
        textViewSend = (TextView) this.findViewById(R.id.textView_shoucang_send);

        // textViewSave has to be found here, before initBindEvents runs, because the save listener
        // is attached only when this field is non-null.
        if((type == 3) || (type == 6) || (type == 21) || (type == 31)) {
            textViewSave = (TextView) this.findViewById(R.id.textView_save);
            textViewSave.setVisibility(View.VISIBLE);
        }else{
            if((type == 2) || (type == 5)){
                //不显示发送到
                textViewSend.setVisibility(View.GONE);
            }
        }

        initBindEvents();
    }

    private void initBindEvents(){
        //删除
        TextView textView_shoucang_delete = (TextView) this.findViewById(R.id.textView_shoucang_delete);
        textView_shoucang_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TipsUtils.tips(false, null, null, null, "确定删除该收藏？", new TipsListener(){
                    @Override
                    public void define() {
                        // Both answers close the prompt and this sheet, but only this confirming
                        // branch sends the delete request.
                        TipsUtils.destroy();
                        ShoucangFunDialog.this.dismiss();

                        RestClient restClient = RestClient.getInstance();
                        String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/favorite/del";

                        Map<String , Object> params = new HashMap<String, Object>();
                        params.put("id" , id);

                        // The token is read with the dialog's own context and sent with the id as
                        // the only parameter.
                        String token = MySharedPreferences.getToken(ShoucangFunDialog.this.getContext());
                        restClient.postAsyn(url, params, token, new CallbackSuccess() {
                            @Override
                            public void callback(JSONObject data) throws Exception {
                                // The toast and the event go through runOnUiThread on the Activity
                                // passed to the constructor, because by now the dialog itself has
                                // already been dismissed.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TipsUtils.showToast(activity , "删除成功" , Toast.LENGTH_LONG);
                                    EventBus.getDefault().post(new ShoucangDeleteEvent());
                                    }
                                });
                            }
                        }, new CallbackFail() {
                            @Override
                            public void callback(final Exception exception) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The toast shows the exception's own message, so what the
                                        // user sees depends on the text the failing call put
                                        // there.
                                        TipsUtils.showToast(activity , exception.getMessage() , Toast.LENGTH_LONG);
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void cancel() {
                        TipsUtils.destroy();
                        ShoucangFunDialog.this.dismiss();
                    }
                });
            }
        });

        //发送到
        textViewSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For types 2 and 5 this view is GONE, so the listener is still attached but never
                // receives clicks.
                ShoucangFunDialog.this.dismiss();
                ShoucangPickerFragment fragment = new ShoucangPickerFragment();
                Bundle bundle = new Bundle();
                // The picker gets the item under the keys "type" and "content" and is shown
                // through the activity's fragment manager, tagged with its simple class name.
                bundle.putInt("type" , type);
                bundle.putString("content" , content);
                fragment.setArguments(bundle);
                fragment.show(activity.getFragmentManager() , ShoucangPickerFragment.class.getSimpleName());
            }
        });

        //保存到相册
        if(textViewSave != null) {
            textViewSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShoucangFunDialog.this.dismiss();
                    // Saving is left entirely to ImageUtil, which gets the raw content and type
                    // along with the activity.
                    ImageUtil.saveImage(content, type, activity);
                }
            });
        }

        //取消
        TextView textView_cancel = (TextView) this.findViewById(R.id.textView_cancel);
        textView_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShoucangFunDialog.this.dismiss();
            }
        });
    }
}
