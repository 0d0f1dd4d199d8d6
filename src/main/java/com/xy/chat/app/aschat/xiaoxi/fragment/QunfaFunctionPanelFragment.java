/*
 * Runs a chat input panel through which the user sends text, hold-to-record voice clips, camera
 * photos, one picked file or a selected video to the target held in friendUserId and groupId. Text
 * and voice go straight to MessageApi. Photos pass through Tiny compression and IMGEditActivity
 * and come back as an EditPhotoEvent, while files, edited photos and videos leave as
 * QunfaUploadFileToOssEvent posts on EventBus. The setters must be called before anything is sent,
 * and method1 must run after onCreateView, because it builds the attachment grid inside the
 * inflated view and sets the draft key that onStart and onStop use. The fragment listens on
 * EventBus from onCreateView until onDestroy.
 */
package com.xy.chat.app.aschat.xiaoxi.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.dorridex.android.common.media.audio.VoiceRecorder;
import com.dorridex.android.common.media.audio.amr.AmrVoiceRecorder;
import com.iceteck.silicompressorr.SiliCompressor;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.pjsip.CallManager;
import com.xy.chat.app.aschat.util.Base64Utils;
import com.xy.chat.app.aschat.util.FileUtils;
import com.xy.chat.app.aschat.util.ImageUtil;
import com.xy.chat.app.aschat.util.MultipleClickUtils;
import com.xy.chat.app.aschat.util.PermissionUtils;
import com.xy.chat.app.aschat.util.SaveTextNotSentUtils;
import com.xy.chat.app.aschat.wo.activity.FileManager;
import com.xy.chat.app.aschat.xiaoxi.adapter.QunfaAdapter;
import com.xy.chat.app.aschat.xiaoxi.api.MessageApi;
import com.xy.chat.app.aschat.xiaoxi.bean.Video;
import com.xy.chat.app.aschat.xiaoxi.dialog.VoiceDialog;
import com.xy.chat.app.aschat.xiaoxi.eventBus.InboundCallEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.QunfaSendMessageEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.QunfaUploadFileToOssEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.VideoSelectedEvent;
import com.zxy.tiny.Tiny;
import com.zxy.tiny.callback.FileWithBitmapCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import me.alnerix.imaging.EditPhotoEvent;
import me.alnerix.imaging.IMGEditActivity;
import me.rosuh.filepicker.config.FilePickerManager;

import org.apache.commons.lang.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QunfaFunctionPanelFragment extends Fragment {

    private final static String Tag = QunfaFunctionPanelFragment.class.getSimpleName();

    private View view;

    /**
     * Copied, together with groupId, into every text, voice and upload request this fragment
     * makes, so it must be set before the user can send anything.
     */
    private long friendUserId;
    private String friendNickname;

    private View buttonLiveChat;

    private Button buttonRecordVoiceSegment;

    /**
     * Created lazily on the first touch of the record button that passes the permission check,
     * then reused for every later recording.
     */
    private VoiceRecorder recorder;

    /**
     * Assigned in onCreateView and used by onStart and onStop for the unsent draft; the click and
     * text handlers look up the same view again by id.
     */
    private EditText editTextContent;


    public void setFriendUserId(long friendUserId) {
        this.friendUserId = friendUserId;
    }

    public long getFriendUserId() {
        return friendUserId;
    }

    public void setNickname(String nickname) {
        this.friendNickname = nickname;
    }

    private long groupId;

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    /**
     * Prepares the shared QunfaAdapter for this target, builds the attachment grid and fixes the
     * draft key. It reads the inflated view, so calling it before onCreateView fails, and calling
     * it twice adds a second set of grid rows.
     */
    public void method1() {
        QunfaAdapter qunfaAdapter;

        qunfaAdapter = QunfaAdapter.getInstance();
        qunfaAdapter.installAdapter(friendUserId, groupId);
        qunfaAdapter.recordList();

        // The draft key joins the group id and the fixed type, so group 42 gives "42#3";
        // friendUserId plays no part in it.
        userIdOrGroupKey=groupId+"#"+typeQunfa;

        customView();
    }

    private final int typeQunfa = 3;

    /**
     * Stays null until method1 runs, so a draft is saved or restored under whatever key is set at
     * that moment.
     */
    private String userIdOrGroupKey = null;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.xiaoxi_function_panel, container, false);

        // Registration here is matched by the unregister in onDestroy, so the subscriber methods
        // below fire for the whole life of the fragment, not only while its view is visible.
        EventBus.getDefault().register(this);

        initBindEvents(view);
        editTextContent=view.findViewById(R.id.editTextContent);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restores any draft that onStop saved under the same key; a blank draft leaves the field
        // as it is.
        String text=SaveTextNotSentUtils.get(userIdOrGroupKey);
        if(!StringUtils.isBlank(text)){
            editTextContent.setText(text);
            editTextContent.requestFocus();
            // Sets the activity window's soft input mode rather than calling showSoftInput, so the
            // keyboard comes up with the restored draft and the mode stays on the window
            // afterwards.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Builds the attachment grid in code: each entry becomes a cell with a bordered icon box and a
     * label, four cells to a row, and the last row is padded with empty cells. The drawable list
     * and the label list are read by the same index, so both must keep the same length and order.
     */
    private void customView() {

        List<Integer> tempButton = new ArrayList<>();
        tempButton.add(R.id.buttonPickPicture);
        tempButton.add(R.id.buttonPhotograph);


        List<Integer> buttonImage = new ArrayList<>();
        buttonImage.add(R.drawable.album);
        buttonImage.add(R.drawable.camera);
        buttonImage.add(R.drawable.video);
        buttonImage.add(R.drawable.file);

        List<String> buttonTextTip = new ArrayList<>();
        buttonTextTip.add("相册");
        buttonTextTip.add("相机");
        buttonTextTip.add("视频");
        buttonTextTip.add("文件");


        // The cell count comes from the drawable list, so the label list needs at least as many
        // entries.
        int size = buttonImage.size();


        // Converts dp to pixels; at density 2.0 the 20 dp row margin becomes 40 px, the 50 dp box
        // 100 px and the 30 dp icon 60 px.
        float density = getActivity().getResources().getDisplayMetrics().density;

        TableLayout tl = view.findViewById(R.id.tableRowChatFunctionPanel);

        TableRow tr = new TableRow(getActivity());
        TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);


        // This one LayoutParams object is reused for every row, so each row gets the same 20 dp
        // top margin.
        layoutParams.setMargins(0, Math.round(density * 20), 0, 0);
        tl.addView(tr, layoutParams);

        for (int i = 0; i < size; i++) {
            // Starts a new row before items 4, 8 and so on; with the four entries here all cells
            // share the first row.
            if (i > 0 && i % 4 == 0) {
                //换一行
                tr = new TableRow(getActivity());
                tl.addView(tr, layoutParams);
            }

            int buttonId = buttonImage.get(i);
            int imageId = buttonImage.get(i);
            String buttonTextTipInfo = buttonTextTip.get(i);

            LinearLayout linearLayout = new LinearLayout(getActivity());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setGravity(Gravity.CENTER);
            linearLayout.setId(buttonId);
            tr.addView(linearLayout);


            LinearLayout contian = new LinearLayout(getActivity());
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(Math.round(density * 50), Math.round(density * 50));
            contian.setBackground(getResources().getDrawable(R.drawable.layout_border2));
            contian.setGravity(Gravity.CENTER);
            linearLayout.addView(contian,layoutParams2);

            ImageView imageView = new ImageView(getActivity());
            imageView.setImageResource(imageId);
            LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(Math.round(density * 30), Math.round(density * 30));
            contian.addView(imageView,layoutParams3);

            TextView textView = new TextView(getActivity());
            LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textView.setGravity(Gravity.CENTER);
            textView.setText(buttonTextTipInfo);
            linearLayout.addView(textView, layoutParams4);

            // Listeners are chosen by the label text, so a label that matches none of these cases
            // gives a cell that does nothing on click.
            switch ((String) buttonTextTipInfo) {
                case "相册":
                    linearLayout.setOnClickListener(albumClickListener);
                    break;
                case "相机":
                    linearLayout.setOnClickListener(photographClickListener);
                    break;

                case "视频":
                    linearLayout.setOnClickListener(videoClickListener);
                    break;
                case "文件":
                    linearLayout.setOnClickListener(fileClickListener);
                    break;
                default:
                    break;
            }

        }
        int n = 4;
        // Fills the last row up to four cells with empty, same-sized boxes, so the cells keep the
        // same widths as in full rows. With five entries the last row holds 1 cell and gets 3
        // fillers; with the four here it holds 4 and gets none.
        TableRow trx = (TableRow) tl.getChildAt(tl.getChildCount() - 1);
        //获取需要补充的个数
        int bu = trx.getChildCount();
        if (bu < 4) {

            for (int i = 0; i < n - bu; i++) {
                LinearLayout btn = new LinearLayout(getActivity());
                btn.setOrientation(LinearLayout.VERTICAL);
                btn.setGravity(Gravity.CENTER);
                trx.addView(btn);

                LinearLayout contian = new LinearLayout(getActivity());
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(Math.round(density * 50), Math.round(density * 50));

                contian.setGravity(Gravity.CENTER);

                btn.addView(contian,layoutParams2);
            }
        }
    }

    View.OnClickListener albumClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Each picker listener returns early when either helper reports false; the picker
            // dialog only opens when both checks pass.
            if(!MultipleClickUtils.isMultiple()){
                return;
            }
            if(!PermissionUtils.permissionAlbum()){
                return;
            }
           
            // The chosen pictures are handled by the dialog fragment, not by this fragment's
            // result code.
            new QunfaTupianxuanzeqiyoufuxuankuangFragment().show(getActivity().getFragmentManager(),QunfaTupianxuanzeqiyoufuxuankuangFragment.class.getSimpleName());

        }
    };

    View.OnClickListener photographClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if(!MultipleClickUtils.isMultiple()){
                return;
            }
            if(!PermissionUtils.permissionCamera()){
                return;
            }

            try {
                // Blocks the camera while CallManager reports a call in progress; an exception
                // from the check is swallowed, so the capture still goes ahead.
                if (CallManager.getInstance().inCalling()) {
                    Toast.makeText(getActivity(), "通话中,稍后再试", Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (Exception e) {
            }

            getPicFromCamera();
        }
    };

    View.OnClickListener fileClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Opens the picker for one file; the result returns to onActivityResult with request
            // code 10401, where only the first path is used.
            FilePickerManager
                    .INSTANCE.from(QunfaFunctionPanelFragment.this)
                    .enableSingleChoice()
                    .forResult(10401);

        }
    };

    View.OnClickListener videoClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        
            // Only album permission is checked here; the chosen video comes back as a
            // VideoSelectedEvent handled in videoSelectedEvent.
            if(!PermissionUtils.permissionAlbum()){
                return;
            }
        
            new ShipingXuanzeFragment().show(getActivity().getFragmentManager(),ShipingXuanzeFragment.class.getSimpleName());

        }
    };

    @Override
    public void onStop() {
        super.onStop();
        // Saves whatever is in the field, empty text included, so an empty draft overwrites an
        // older one under the same key.
        SaveTextNotSentUtils.save(userIdOrGroupKey,editTextContent.getText().toString());
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initBindEvents(final View view) {

        ImageView buttonSwitchVoiceSegmentOrText = view.findViewById(R.id.buttonSwitchVoiceSegmentOrText);
        buttonSwitchVoiceSegmentOrText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(Tag, "语音或者文字聊天按钮被点击");
                switchVoiceSegmentOrText();
            }
        });

        // The send button is only visible while the field has non-blank text; the TextWatcher
        // below switches it.
        final Button buttonSend = view.findViewById(R.id.buttonSend);
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(Tag, "发送文字信息按钮被点击");
                EditText editTextContent = view.findViewById(R.id.editTextContent);
                String content = editTextContent.getText().toString().trim();
                // The field is cleared before the blank check, so input made only of whitespace is
                // erased and nothing is sent. A failure in qunfaSendText is only printed, and the
                // typed text is already gone.
                editTextContent.setText("");
                if (!StringUtils.isBlank(content)) {
                    MessageApi messageApi = MessageApi.getInstance();
                    try {
                        messageApi.qunfaSendText(content, friendUserId, groupId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        final ImageView buttonSwitchFunctionPanel = view.findViewById(R.id.buttonSwitchFunctionPanel);
        buttonSwitchFunctionPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(Tag, "聊天按钮功能面板隐藏或者显示按钮被点击");
                hideOrShowChatFunctionPanel();
            }
        });

        // Tapping the field refreshes the shared adapter, scrolls the list to its end and swaps
        // the attachment grid for the keyboard.
        final EditText editTextContent = view.findViewById(R.id.editTextContent);
        editTextContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QunfaAdapter qunfaAdapter;
                qunfaAdapter = QunfaAdapter.getInstance();
                qunfaAdapter.notifyDataSetChanged();
                //滚动到尾端（最新信息）
                qunfaAdapter.scrollToBottom();
                hideTableRowChatFunctionPanel();
            }
        });

        editTextContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = editTextContent.getText().toString();
                // Swaps the send button and the panel toggle only when the visibility really needs
                // to change. The first non-blank character shows send, and deleting back to blank
                // or spaces shows the toggle again.
                int currentVisibility = buttonSend.getVisibility();
                if (TextUtils.isEmpty(content.trim())) {
                    if (currentVisibility == View.VISIBLE) {
                        buttonSend.setVisibility(View.GONE);
                        buttonSwitchFunctionPanel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (currentVisibility == View.GONE) {
                        buttonSend.setVisibility(View.VISIBLE);
                        buttonSwitchFunctionPanel.setVisibility(View.GONE);
                    }
                }
            }
        });

        buttonRecordVoiceSegment = view.findViewById(R.id.buttonRecordVoiceSegment);


        // Hold-to-talk: press starts recording and a 61 s timeout, release stops it and sends, and
        // releasing above the button discards the clip. Returning true keeps the following events
        // of the gesture coming, and a false return on press drops the rest of that gesture.
        buttonRecordVoiceSegment.setOnTouchListener(new View.OnTouchListener() {
            // Non-null only while a recording started by a press is running; the release branch
            // sends only when it finds a timer, so a stray or repeated release sends nothing.
            Timer timer = null;
            // Held by the listener and reassigned after an empty recording, so later presses reuse
            // that dialog object after setContentView puts the recording layout back.
            VoiceDialog voiceDialog = new VoiceDialog(getContext(),
                    R.style.edit_AlertDialog_style);

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Checked on every touch event, not only on press, so if permission is missing no
                // press or release of that gesture is handled.
                if (!PermissionUtils.permissionRecord(getActivity())) {
                    return false;
                }
                if (recorder == null) {
                    recorder = new AmrVoiceRecorder(getContext());
                }
                // A press during a call shows a toast and ends the gesture. Any voice message
                // playing in the shared adapter is stopped, so it isn't picked up by the new
                // recording.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    try {
                        if (CallManager.getInstance().inCalling()) {
                            Toast.makeText(getActivity(), "通话中,稍后再试", Toast.LENGTH_LONG).show();
                            return false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (QunfaAdapter.getInstance().player != null && QunfaAdapter.getInstance().player.isPlaying()) {
                        QunfaAdapter.getInstance().player.stop();
                    }


                    buttonRecordVoiceSegment.setText("松开结束");
                    voiceDialog.setContentView(R.layout.voicedialog);
                    voiceDialog.show();

                    try {
                        recorder.start();
                        // If recorder.start throws, no timer is created and the later release
                        // sends nothing.
                        if (timer == null) {
                            timer = new Timer();
                        }
                        // 录音超时后模拟松开
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // After 61000 ms a synthetic release with coordinates 0,0 is sent
                                // to the button; because y is 0 and not negative, it ends and
                                // sends the clip instead of cancelling it.
                                final MotionEvent motionEvent =
                                        MotionEvent.obtain(SystemClock.uptimeMillis(),
                                                SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0, 0, 0);
                                // The timer runs on its own thread, so the event is dispatched on
                                // the UI thread of the current activity.
                                ApplicationContext.getCurrentActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        buttonRecordVoiceSegment.dispatchTouchEvent(motionEvent);
                                    }
                                });
                            }
                        }, 61000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                
                    buttonRecordVoiceSegment.setText("按住 说话");
                    try {
                        voiceDialog.stopRecord();
                        voiceDialog.dismiss();
                    
                        // Cancelling the timer and setting it to null means the timeout cannot
                        // fire a second release for this recording.
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                            // The recording is read and released before the cancel check, so a
                            // cancelled clip is discarded and the recorder must start again on the
                            // next press.
                            byte[] bytes = recorder.readAndRelease();
                            String content = Base64Utils.encode(bytes);
                            int seconds = recorder.getSeconds();
                        
                        
                            // A negative y means the finger was released above the top edge of the
                            // button, which cancels the send.
                            if (event.getY() < 0) {
                                Toast.makeText(getActivity(), "语音发送已取消", Toast.LENGTH_LONG).show();
                                return false;
                            }
                        
                            // An empty or zero-second recording opens a short notice dialog
                            // instead, and a one-tick CountDownTimer dismisses it after 1000 ms.
                            if (bytes == null || recorder.getSeconds() <= 0) {
                                voiceDialog = new VoiceDialog(getContext(), R.style.PermissionDialog);
                                voiceDialog.setContentView(R.layout.voicedialog2);
                                voiceDialog.show();
                                new CountDownTimer(1000, 1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                    }
                                    @Override
                                    public void onFinish() {
                                        voiceDialog.dismiss();
                                    }
                                }.start();
                            } else {
                                // Voice is sent straight as Base64 AMR text with its length in
                                // seconds, not as an upload event.
                                MessageApi messageApi = MessageApi.getInstance();
                                messageApi.qunfaSentVoice(content, friendUserId, groupId, seconds);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(Tag, e.getMessage(), e);
                    }

                }

                return true;
            }
        });


    }


    /**
     * Always switches back to text input first, then toggles the grid: a visible grid is hidden
     * with the keyboard shown, a hidden grid is shown with the keyboard hidden.
     */
    private void hideOrShowChatFunctionPanel() {
        showEditTextContent();
        hideButtonRecordVoiceSegment();
        View currentView = getView();
        View chatFunctionPanel = currentView.findViewById(R.id.tableRowChatFunctionPanel);
        int visibility = chatFunctionPanel.getVisibility();
        if (visibility == View.VISIBLE) {
            hideTableRowChatFunctionPanel();
        } else {
            showTableRowChatFunctionPanel();
        }
    }

    /**
     * Hiding the grid also focuses the text field and asks for the keyboard, so the grid and the
     * keyboard don't compete for the same space.
     */
    private void hideTableRowChatFunctionPanel() {
        View currentView = getView();
        View tableRowChatFunctionPanel = currentView.findViewById(R.id.tableRowChatFunctionPanel);
        tableRowChatFunctionPanel.setVisibility(View.GONE);
        EditText editTextContent = currentView.findViewById(R.id.editTextContent);
        editTextContent.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) ApplicationContext.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The flag value 1 is InputMethodManager.SHOW_IMPLICIT.
        inputManager.showSoftInput(editTextContent, 1);
    }

    /**
     * Hides the keyboard with the fragment view's window token so the grid can take its place.
     */
    private void showTableRowChatFunctionPanel() {
        View currentView = getView();
        View tableRowChatFunctionPanel = currentView.findViewById(R.id.tableRowChatFunctionPanel);
        tableRowChatFunctionPanel.setVisibility(View.VISIBLE);
        InputMethodManager inputManager = (InputMethodManager) ApplicationContext.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
    }

    /**
     * Toggles between typing and hold-to-talk, deciding by whether the text field is visible. In
     * voice mode the field, the send button and the keyboard are hidden, the record button and the
     * panel toggle are shown, and the icon changes. Back in text mode the field returns, and send
     * or the toggle shows depending on whether text was kept.
     */
    private void switchVoiceSegmentOrText() {
        // The grid is hidden first, which also focuses the field and asks for the keyboard; the
        // voice branch then hides the keyboard again.
        hideTableRowChatFunctionPanel();
        View currentView = getView();
        ImageView buttonSwitchVoiceSegmentOrText = currentView.findViewById(R.id.buttonSwitchVoiceSegmentOrText);
        EditText editTextContent = currentView.findViewById(R.id.editTextContent);
        String content = editTextContent.getText().toString();
        Button buttonSend = currentView.findViewById(R.id.buttonSend);
        ImageView buttonSwitchFunctionPanel = currentView.findViewById(R.id.buttonSwitchFunctionPanel);
        int visibility = editTextContent.getVisibility();
        if (visibility == View.VISIBLE) {
            hideEditTextContent();
            showButtonRecordVoiceSegment();
            buttonSwitchVoiceSegmentOrText.setImageDrawable(ContextCompat.getDrawable(ApplicationContext.getCurrentActivity(), R.drawable.jianpan));
        } else {
            showEditTextContent();
            hideButtonRecordVoiceSegment();
            buttonSwitchVoiceSegmentOrText.setImageDrawable(ContextCompat.getDrawable(ApplicationContext.getCurrentActivity(), R.drawable.a28));
            //当聊天过渡页面的文字消息不为空时,切换到文字的模式下需要判断如何隐藏或者显示按钮
            if (TextUtils.isEmpty(content.trim())) {
                buttonSwitchFunctionPanel.setVisibility(View.VISIBLE);
                buttonSend.setVisibility(View.GONE);
            } else {
                buttonSwitchFunctionPanel.setVisibility(View.GONE);
                buttonSend.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the send button along with the field, so voice mode never shows a send button.
     */
    private void hideEditTextContent() {
        View currentView = getView();
        EditText editTextContent = currentView.findViewById(R.id.editTextContent);
        editTextContent.setVisibility(View.GONE);
        Button buttonSend = currentView.findViewById(R.id.buttonSend);
        buttonSend.setVisibility(View.GONE);
        InputMethodManager inputManager = (InputMethodManager) ApplicationContext.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
    }

    private void showEditTextContent() {
        View currentView = getView();
        EditText editTextContent = currentView.findViewById(R.id.editTextContent);
        editTextContent.setVisibility(View.VISIBLE);
        editTextContent.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) ApplicationContext.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editTextContent, 1);
    }

    private void hideButtonRecordVoiceSegment() {
        View currentView = getView();
        buttonRecordVoiceSegment.setVisibility(View.GONE);
        ImageView buttonSwitchVoiceSegmentOrText = currentView.findViewById(R.id.buttonSwitchVoiceSegmentOrText);
        buttonSwitchVoiceSegmentOrText.setImageDrawable(ContextCompat.getDrawable(ApplicationContext.getCurrentActivity(), R.drawable.a28));
    }

    /**
     * Voice mode always shows the panel toggle, since the send button is hidden there.
     */
    private void showButtonRecordVoiceSegment() {
        View currentView = getView();
        buttonRecordVoiceSegment.setVisibility(View.VISIBLE);
        ImageView buttonSwitchFunctionPanel = currentView.findViewById(R.id.buttonSwitchFunctionPanel);
        buttonSwitchFunctionPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Kept between the camera launch and onActivityResult so the captured file can be found again
     * by name after the camera returns.
     */
    String pictureName = null;

    /**
     * Launches the system camera to write a full-size image into a new file with a random UUID
     * name, instead of returning a thumbnail in the result intent.
     */
    private void getPicFromCamera() {
        pictureName = UUID.randomUUID() + ".png";
        Intent intent = new Intent();

        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
    
        File file = null;//指定存放拍摄照片的位置
        try {
            // If the target file cannot be created the camera is not launched at all.
            file = FileManager.createFileIfNeed(pictureName);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Uri filepath;
        // Up to API 23 a plain file URI is passed to the camera app; newer versions need a content
        // URI from FileProvider, because exposing a file URI to another app throws there.
        if (Build.VERSION.SDK_INT <= 23) {
            filepath = Uri.fromFile(file);
        } else {
            //注意getUriForFile() 第2个参数一定要与 AndroidManifest.xml里面配置的 android:authorities 属性一致
            filepath = FileProvider.getUriForFile(getActivity(),
                    "link.android.file.provider",
                    file);
        }
    
        intent.putExtra(MediaStore.EXTRA_OUTPUT, filepath);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        // Request code 2 is matched by the camera branch of onActivityResult.
        startActivityForResult(intent, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case 2:
                // The result is ignored when external storage is not mounted, since the photo was
                // written there.
                if (!Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    return;
                }

                Tiny.FileCompressOptions options = new Tiny.FileCompressOptions();

                // Compression runs before the result code is checked; the callback only goes on
                // when the capture was OK, compression succeeded and an output path exists.
                Tiny.getInstance().source(FileManager.readpic(this.pictureName)).asFile().withOptions(options).compress(new FileWithBitmapCallback() {
                    @Override
                    public void callback(boolean isSuccess, Bitmap bitmap, String outfile, Throwable t) {
                        if (resultCode == Activity.RESULT_OK && isSuccess && outfile != null) {

                            Uri uri = Uri.fromFile(new File(outfile));

                            //创建Intent对象将image数据携初始化
                            Intent intent = new Intent(getActivity(), IMGEditActivity.class);
                            //将imageUri存储在Intent中
                            intent.putExtra("IMAGE_URI", uri);
                            // The isPhotograph flag comes back on the EditPhotoEvent, and
                            // editCompleteEvent only acts on edits that carry it.
                            intent.putExtra("isPhotograph", true);

                            startActivity(intent);

                        }

                    }
                });

                break;
            case 10401:
                // Only the first path is used, which matches the single-choice picker; the list is
                // then cleared so the same file is not sent again on a later result.
                List<String> filepath = FilePickerManager.INSTANCE.obtainData();
                if (filepath != null) {
                    if (filepath.size() > 0) {
                        uploadFile(filepath.get(0));
                        FilePickerManager.INSTANCE.obtainData().clear();
                    }
                }

                break;
            default:
                // Other request codes go to the superclass unchanged.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }


    /**
     * Scales the photo with the 1440 by 1080 limits, Base64-encodes the bytes and posts them
     * inline as a QunfaSendMessageEvent of type 3 with a fresh receipt id. Nothing is posted when
     * encoding yields no bytes.
     */
    private void photographSend(String filepath) {
        Bitmap compressedImage = ImageUtil.createScaledBitmap(filepath, 1440, 1080);
        byte[] temp = ImageUtil.fromBitmapToBytes(compressedImage);
        if (temp != null && temp.length > 0) {
            String base64String = Base64Utils.encode(temp);
            QunfaSendMessageEvent qunfaSendMessageEvent = new QunfaSendMessageEvent();
            qunfaSendMessageEvent.content = base64String;
            qunfaSendMessageEvent.userIdTo = this.friendUserId;
            qunfaSendMessageEvent.groupId = this.groupId;
            qunfaSendMessageEvent.type = 3;
            qunfaSendMessageEvent.hasOrigin = true;
            qunfaSendMessageEvent.filePath = filepath;
            String receiptId = UUID.randomUUID().toString();
            qunfaSendMessageEvent.receiptId = receiptId;
            EventBus.getDefault().post(qunfaSendMessageEvent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreateView; without it the bus would keep delivering events
        // to a destroyed fragment.
        EventBus.getDefault().unregister(this);
    }

    /**
     * An incoming call ends any recording by sending a synthetic release with y 0, so the clip is
     * sent, not cancelled. With no recording running the timer is null and only the button text
     * and dialog are reset.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void inboundCall(InboundCallEvent inboundCallEvent) {
        final MotionEvent motionEvent =
                MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0, 0, 0);
        buttonRecordVoiceSegment.dispatchTouchEvent(motionEvent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void editCompleteEvent(EditPhotoEvent editPhotoEvent) {
        // Only edits that began from this fragment's camera path are uploaded.
        if (!editPhotoEvent.isPhotograph) {
            return;
        }
        // The edited image's path is sent both as content and as filePath, with type 3 and
        // hasOrigin set, as an upload event instead of inline Base64.
        String filepath = editPhotoEvent.imageUri;
        QunfaUploadFileToOssEvent qunfaUploadFileToOssEvent = new QunfaUploadFileToOssEvent();
        qunfaUploadFileToOssEvent.content = filepath;
        qunfaUploadFileToOssEvent.userIdTo = this.friendUserId;
        qunfaUploadFileToOssEvent.groupId = this.groupId;
        qunfaUploadFileToOssEvent.type = 3;
        qunfaUploadFileToOssEvent.hasOrigin = true;
        qunfaUploadFileToOssEvent.filePath = filepath;
        String receiptId = UUID.randomUUID().toString();
        qunfaUploadFileToOssEvent.receiptId = receiptId;
        qunfaUploadFileToOssEvent.isUpload = true;
        EventBus.getDefault().post(qunfaUploadFileToOssEvent);
    }

    /**
     * Posts a type 22 upload request whose content and filePath are both the picked path; each
     * call gets a fresh UUID receipt id, so sending the same file twice gives two separate
     * requests.
     */
    public void uploadFile(String path) {
        QunfaUploadFileToOssEvent qunfaUploadFileToOssEvent = new QunfaUploadFileToOssEvent();
        qunfaUploadFileToOssEvent.content = path;
        qunfaUploadFileToOssEvent.userIdTo = this.friendUserId;
        qunfaUploadFileToOssEvent.groupId = this.groupId;
        qunfaUploadFileToOssEvent.type = 22;
        qunfaUploadFileToOssEvent.filePath = path;
        String receiptId = UUID.randomUUID().toString();
        qunfaUploadFileToOssEvent.receiptId = receiptId;
        qunfaUploadFileToOssEvent.isUpload = true;
        EventBus.getDefault().post(qunfaUploadFileToOssEvent);
    }

    /**
     * Runs on a background thread because the video compression below blocks. The video is
     * compressed before the upload event is posted, so the stored content already holds
     * videoCompressPath when the thumbnail upload finishes and asks for the video's upload.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void videoSelectedEvent(VideoSelectedEvent videoSelectedEvent) throws Exception {
        Video video = videoSelectedEvent.video;
        long duration = video.getDuration();
        String path = video.getPath();

        // The cast applies before the division, so 12345 ms gives 12 seconds, truncated toward
        // zero.
        int length = (int) duration / 1000;

        long size = video.getSize();
        boolean isCompress = false;
        // Both divisions are on long values and truncate before the float conversion, so only
        // whole megabytes count. A 9437184-byte file gives 9 and is compressed; an 8.9 MB file
        // gives 8 and is not.
        float a = size / 1024 / 1024;
        if (a > 8) {
            isCompress = true;
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("length", length);
        jsonObject.put("isCompress", isCompress);



        BitmapFactory.Options options = new BitmapFactory.Options();

        // Decodes only the thumbnail's bounds, so no bitmap is allocated; when the thumbnail
        // cannot be decoded, BitmapFactory leaves width and height at -1.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(FileUtils.getThumbnailPath(path), options);
        int width = options.outWidth;
        int height = options.outHeight;

        jsonObject.put("width", width);
        jsonObject.put("height", height);

        if (isCompress) {
            try {
                // The last three arguments give width 0, height 0 and a 1200000 bit/s target. If
                // compression throws, the key is simply absent and the event is still posted with
                // isCompress true.
                jsonObject.put("videoCompressPath", SiliCompressor.with(getActivity()).compressVideo(path, FileUtils.getVideoStoragePath(), 0, 0, 1200000));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        QunfaUploadFileToOssEvent qunfaUploadFileToOssEvent = new QunfaUploadFileToOssEvent();
        // The content is the JSON text, for example
        // {"length":12,"isCompress":true,"width":320,"height":240} plus videoCompressPath when
        // compressed, while filePath keeps the uncompressed original.
        qunfaUploadFileToOssEvent.content = jsonObject.toJSONString();
        qunfaUploadFileToOssEvent.userIdTo = this.friendUserId;
        qunfaUploadFileToOssEvent.groupId = this.groupId;
        qunfaUploadFileToOssEvent.type = 21;
        qunfaUploadFileToOssEvent.filePath = path;
        String receiptId = UUID.randomUUID().toString();
        qunfaUploadFileToOssEvent.receiptId = receiptId;
        qunfaUploadFileToOssEvent.isUpload = true;
        EventBus.getDefault().post(qunfaUploadFileToOssEvent);

    }

}
