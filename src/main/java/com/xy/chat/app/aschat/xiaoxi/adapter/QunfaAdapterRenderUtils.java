/*
 * Builds and fills one chat list row per message. render reuses the row it is given or inflates a
 * new layout chosen by message type and direction. It then fills the shared parts (avatar, group
 * nickname, timestamp, sending, failed and read markers) and hands off to a single per-type filler
 * for text, voice, picture, call, file or video. The row's tag holds the list of types its layout
 * serves, and the next render checks that list to decide whether the recycled row fits. Clickable
 * parts get a JSON tag of message id and type. Pictures and video thumbnails missing from local
 * storage are requested through an EventBus download event.
 */
package com.xy.chat.app.aschat.xiaoxi.adapter;

import com.xy.chat.app.aschat.config.GatewayConfig;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.dao.LianxirenDao;
import com.xy.chat.app.aschat.lianxiren.fragment.UserInfoFragment;
import com.xy.chat.app.aschat.lianxiren.viewmodel.LianxirenViewModel;
import com.xy.chat.app.aschat.network.NetworkStatusManager;
import com.xy.chat.app.aschat.util.HHMMSSUtils;
import com.xy.chat.app.aschat.util.BitmapBase64Until;
import com.xy.chat.app.aschat.util.FileUtils;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.xiaoxi.dao.Message;
import com.xy.chat.app.aschat.xiaoxi.eventBus.DownloadFileFromOssEvent;
import com.xy.chat.app.aschat.xiaoxi.viewmodel.XiaoxiViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * 聊天message渲染工具方法
 */
public class QunfaAdapterRenderUtils {

    /**
     * Shared instance, created lazily on the first getInstance call and reused afterwards.
     */
    private static QunfaAdapterRenderUtils qunfaAdapterRenderUtils;

    //当前屏幕宽度
    public final static int currentWidth = ApplicationContext.getCurrentActivity().getResources().getDisplayMetrics().widthPixels;

    //当前屏幕高度
    public final static int currentHeight  =ApplicationContext.getCurrentActivity().getResources().getDisplayMetrics().heightPixels;

    /**
     * Contact lookups for avatars, group sender names and the add-friend dialog.
     */
    private LianxirenDao lianxirenDao = Manager.getInstance().getLianxirenDao();

    private LruCache<String, Bitmap> bitmapCache = com.xy.chat.app.aschat.cache.Manager.getInstance().getBitmapCache();

    /**
     * Display density used to turn dp into pixels; for example 120dp at density 2 gives 240px.
     */
    private float scale =  ApplicationContext.getCurrentActivity().getResources().getDisplayMetrics().density;


    private LruCache<String, Bitmap> lruCache = com.xy.chat.app.aschat.cache.Manager.getInstance().getBitmapCache();

    /**
     * Every caller shares the one instance, so the DAO, density and caches above are captured from
     * whichever activity was current at first use.
     */
    public static QunfaAdapterRenderUtils getInstance(){
        if(qunfaAdapterRenderUtils == null){
            qunfaAdapterRenderUtils = new  QunfaAdapterRenderUtils();
        }
        return qunfaAdapterRenderUtils;
    }

    /**
     * 聊天信息适配器
     * @param view    适配器重用视图
     * @param inOrOutGoing  聊天信息收发指定 1 发出 ， 其他 收到
     * @param message    需要绘制的聊天信息
     * @return
     */
    public View render(View view, int  inOrOutGoing, Message message) {
        // Everything runs inside one try; any exception is only printed, and the view is returned
        // as it stood when the failure happened.
        try {

            Activity activity = ApplicationContext.getCurrentActivity();
            int messageContentType = message.getType();

            // Reuse rule: the tag is the List<Integer> stored at the end of the previous render. A
            // row last used for type 1 carries [1,4], so a type 4 message reuses it, while a type
            // 3 message gets a newly inflated picture layout.
            if(view == null){
                view = inflateView(view,inOrOutGoing,messageContentType);
            }
            else if(!((List<Integer>)view.getTag()).contains(messageContentType)){
                view = inflateView(view,inOrOutGoing,messageContentType);
            }

            long messageId = message.getId();

            View finalView1 = view;
            long finalMessageId = messageId;

            // Attached to the clickable part of each row and to the failed-send icon, so click
            // handlers can tell which message and type was tapped.
            JSONObject tagJsonObject = new JSONObject();
            tagJsonObject.put("id",finalMessageId);
            tagJsonObject.put("type",messageContentType);


            ImageView contactPicImageView = finalView1.findViewById(R.id.imageViewAvatar);
            TextView dateTextView = finalView1.findViewById(R.id.datetime);

            TextView textViewUserName = finalView1.findViewById(R.id.nickname);
            // Hidden by default because the row may be recycled; it is shown again only for group
            // messages below.
            textViewUserName.setVisibility(View.GONE);

            ProgressBar progressBarSending = null;
            ImageView imageViewSentFail = null;
            // Only outgoing layouts have the sending, failed and read views. They are reset to
            // GONE first so a recycled row does not keep the state of its previous message.
            if(inOrOutGoing == 1){
                progressBarSending = finalView1.findViewById(R.id.progressBarSending);
                imageViewSentFail = finalView1.findViewById(R.id.imageViewSentFail);

                if(progressBarSending!=null) {
                    progressBarSending.setVisibility(View.GONE);
                    imageViewSentFail.setVisibility(View.GONE);
                }
                //消息是否已读
                TextView unreadTextView = finalView1.findViewById(R.id.textViewUnread);
                TextView readTextView = finalView1.findViewById(R.id.textViewRead);
                if (unreadTextView != null) {
                    unreadTextView.setVisibility(View.GONE);
                    readTextView.setVisibility(View.GONE);

                    long groupId = message.getGroupId();
                    // Read markers apply only to one-to-one chats (groupId <= 0): status 0 shows
                    // "unread" and any other status shows "read". Group messages keep both hidden.
                    if (groupId <= 0) {
                        if (message.getStatus() == 0) {
                            unreadTextView.setVisibility(View.VISIBLE);
                            readTextView.setVisibility(View.GONE);
                        } else {
                            unreadTextView.setVisibility(View.GONE);
                            readTextView.setVisibility(View.VISIBLE);

                        }
                    }
                }
            }

            long loginId = MySharedPreferences.getUserId(activity);

            // Avatar owner: outgoing rows show the logged-in user. Incoming rows show the other
            // party, which is userIdTo when the logged-in user sent the message and userIdFrom
            // otherwise.
            long lianxirenId = loginId;
            if(inOrOutGoing != 1){
                if(message.getUserIdFrom() == loginId) {
                    lianxirenId = message.getUserIdTo();
                }
                else{
                    lianxirenId = message.getUserIdFrom();
                }
            }


            // Types 9, 10 and 11 show no avatar. INVISIBLE rather than GONE keeps the avatar's
            // space in the layout, so bubble alignment stays the same.
            if(messageContentType == 11 || messageContentType == 9 || messageContentType == 10){
                contactPicImageView.setVisibility(View.INVISIBLE);
            }else{
                Lianxiren lianxiren = lianxirenDao.getByLianxirenId(lianxirenId);
                LianxirenViewModel.getInstance(activity).renderAvatarView(lianxiren,contactPicImageView);
                // In group chats the sender's name, looked up by userIdFrom, is shown above the
                // bubble.
                if(message.getGroupId() >0 ){
                    String lianxirenName = lianxirenDao.getByLianxirenId(message.getUserIdFrom()).getLianxirenName();
                    textViewUserName.setText(lianxirenName);
                    textViewUserName.setVisibility(View.VISIBLE);
                }
                contactPicImageView.setVisibility(View.VISIBLE);
            }
            Date createTime = message.getCreateTime();

            // A missing create time falls back to the current time. The timestamp then shows now,
            // and the two-minute check below treats the message as just sent.
            if(createTime == null){
                createTime = new Date();
            }
            dateTextView.setText(DateFormatUtils.format(createTime,"MM-dd HH:mm:ss"));

            // The sending state is evaluated only for outgoing messages that are not yet sent out
            // (isSendOut != 1) and are not voice calls (type 12).
            boolean doSending = true;
            if( message .getIsSendOut() == 1 || inOrOutGoing != 1 || messageContentType == 12){
                doSending = false;
            }
            if(doSending){

                Date currentDate = new Date();
                // 网络连接正常、无异常且发出不足两分钟时仍显示发送中
                if(NetworkStatusManager.connected && StringUtils.isBlank(message.getExceptionStr()) && (currentDate.getTime()-createTime.getTime()< (1000 *60*2))){
                   progressBarSending.setVisibility(View.VISIBLE);
                }
                else{
                    imageViewSentFail.setVisibility(View.VISIBLE);

                    imageViewSentFail.setTag(tagJsonObject);
                }

            }

            // Collects the type pair the current layout serves; it becomes the row tag for the
            // reuse check above. An unmatched type leaves the list empty, so the next render
            // inflates anew.
            List<Integer> tagValues = new ArrayList<Integer>();

            switch (messageContentType){
                case 1:
                case 4:
                    //文本
                    messageText(finalView1,message, tagJsonObject);
                    tagValues.add(1);
                    tagValues.add(4);
                    break;
                case 2:
                case 5:
                    //语音
                    messageVoice(finalView1,message, tagJsonObject);
                    tagValues.add(2);
                    tagValues.add(5);
                    break;
                case 3:
                case 6:
                    //图片
                    messagePicture(finalView1,message, tagJsonObject);
                    tagValues.add(3);
                    tagValues.add(6);
                    break;
                case 12:
                    //语音通话
                    messageCall(finalView1,message, tagJsonObject);
                    tagValues.add(12);
                    break;
                case 22:
                case 32:
                    //文件
                    messageFiles(finalView1,message, tagJsonObject);
                    tagValues.add(22);
                    tagValues.add(32);
                    break;
                case 21:
                case 31:
                    //视频
                    messageVideo(finalView1,message, tagJsonObject,inOrOutGoing);
                    tagValues.add(21);
                    tagValues.add(31);
                    break;
            }
            // Set only after the filler returns, so a row whose filler threw keeps its earlier
            // tag.
            view.setTag(tagValues);

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }
    /**
     * 填充视图
     * @param view
     * @param inOrOutGoing 收发标识
     * @param messageContentType 信息内容类型
     */
    private View inflateView(View view, int inOrOutGoing, int messageContentType){
        // Maps each type pair to a self or other layout, where inOrOutGoing == 1 picks self. A
        // type matched by no case leaves viewId at 0.
        int viewId = 0;
        switch (messageContentType){
            case 1:
            case 4:
                //文本
                viewId = inOrOutGoing == 1 ? R.layout.xiaoxi_item_self_text :R.layout.xiaoxi_item_other_text;

                break;
            case 2:
            case 5:
                //语音
                viewId = inOrOutGoing == 1 ? R.layout.xiaoxi_item_self_voice : R.layout.xiaoxi_item_other_voice;
                break;
            case 3:
            case 6:
                //图片
                viewId = inOrOutGoing == 1 ? R.layout.xiaoxi_item_self_picture :R.layout.xiaoxi_item_other_picture;
                break;
            case 12:
                //语音通话
                viewId = inOrOutGoing == 1 ? R.layout.xiaoxi_item_self_call :R.layout.xiaoxi_item_other_call;
                break;
            case 22:
            case 32:
                //文件
                viewId = inOrOutGoing == 1 ? R.layout.xiaoxi_item_self_file :R.layout.xiaoxi_item_other_file;
                break;
            case 21:
            case 31:
                //视频
                viewId = inOrOutGoing == 1 ? R.layout.xiaoxi_item_self_video : R.layout.xiaoxi_item_other_video;
                break;
        }
        // Inflated with no parent; the view argument is replaced, not reused.
        view = ApplicationContext.getCurrentActivity().getLayoutInflater().inflate(viewId, null);
        return view;
    }

    /**
     * 文本信息
     * @param view       需要绘制信息的视图
     * @param message
     * @param tagJsonObject
     */
    private void messageText(View view, Message message,JSONObject tagJsonObject){
        // Compound drawables and width are reset because the TextView may come from a recycled
        // row. Max width is the screen width minus 120dp; for example 1080px at density 3 gives
        // 1080 - 360 = 720px.
        TextView textView = (TextView)view.findViewById(R.id.content);
        textView.setCompoundDrawables(null,null,null,null);
        ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        int dpValue = 120;
        int pxValue = Math.round(dpValue * scale);
        int maxTextViewWidth = currentWidth - pxValue;

        textView.setMaxWidth(maxTextViewWidth);
        String msgContent = message.getContent();
        // Structured content carries the text under contentText. Content that is not JSON raises a
        // JSONException and is shown as raw text. Other exceptions leave the text unchanged.
        try{
             msgContent = JSONObject.parseObject(msgContent).getString("contentText");
             textView.setText(msgContent);

        }catch (Exception e){
            if(e instanceof JSONException){
                textView.setText(msgContent);
            }
        }

        textView.setTag(tagJsonObject);
        messageSelfExceptionCommon(view,message);

    }

    /**
     * 语音消息
     * @param view       需要绘制信息的视图
     * @param message
     * @param tagJsonObject
     */
    private void messageVoice(View view, Message message,JSONObject tagJsonObject){
        // The unplayed marker is reset to GONE and shown again only while voiceIsPlay is false.
        ImageView voiceTipsImageView = view.findViewById(R.id.voiceTips);
        if(voiceTipsImageView != null){
            voiceTipsImageView.setVisibility(View.GONE);
            if(message.getVoiceIsPlay() == false){
                voiceTipsImageView.setVisibility(View.VISIBLE);
            }
        }
        LinearLayout linearLayoutYuyin = view.findViewById(R.id.linearLayoutYuyin);
        TextView secondsTextView = view.findViewById(R.id.seconds);
        secondsTextView.setText(null);

        // The playing animation runs only for the message whose id matches
        // ChatAdapter.currentPlayingVoiceMessageId, so scrolling back to a playing message
        // restores its animation.
        AnimationUtils.updateVoiceMessageUIPlayingState(linearLayoutYuyin,message.getId() == ChatAdapter.currentPlayingVoiceMessageId);
        // Bubble width is 80dp plus 2dp per second, capped at the screen width minus 100dp. At
        // density 2 a 10-second clip gives 160 + 4*10 = 200px. On a 1080px screen the cap is
        // 880px, reached at (880-160)/4 = 180 seconds.
        int dpValue = 100;
        int pxValue = Math.round(dpValue * scale);

        int maxLinearLayoutWidth = currentWidth - pxValue;

        int minLinearLayoutWidth = Math.round(80 * scale);
        int length = 0;
        String voiceContentStr = message.getContent();
        // The duration comes from the JSON "length" field. Non-JSON content is treated as the URI
        // of a local audio file: MediaPlayer measures its duration in ms, which is divided by
        // 1000, the player is released, and the result is floored at 1 second.
        try{
           length  = JSONObject.parseObject(voiceContentStr).getInteger("length");
        }catch (Exception e){
            if(e instanceof JSONException){
                MediaPlayer mp = MediaPlayer.create( ApplicationContext.getCurrentActivity(), Uri.parse(voiceContentStr));
                if(mp != null){
                    length = mp.getDuration()/1000;
                    mp.release();
                }
                if(length < 1){
                    length = 1;
                }
            }
        }

        int linearLayoutWidth = minLinearLayoutWidth + Math.round(2 * scale) * length;
        if(linearLayoutWidth > maxLinearLayoutWidth){
            linearLayoutWidth = maxLinearLayoutWidth;
        }

        ViewGroup.LayoutParams linearLayoutParams = linearLayoutYuyin.getLayoutParams();
        linearLayoutParams.width = linearLayoutWidth;
        linearLayoutYuyin.setLayoutParams(linearLayoutParams);
        // Shown as seconds followed by a double quote, e.g. 10".
        secondsTextView.setText(length+"\"");

        linearLayoutYuyin.setTag(tagJsonObject);
        messageSelfExceptionCommon(view,message);
    }
    /**
     * 图片
     * @param view       需要绘制信息的视图
     * @param message
     * @param tagJsonObject
     */
    private void messagePicture(View view, Message message,JSONObject tagJsonObject){
        // Nothing is drawn or tagged when the content is blank. The 30000 ms timeout applies to
        // both Glide loads below.
        ImageView imageView = (ImageView)view.findViewById(R.id.chatItemImageView);
        String msgContent = message.getContent();
        if(!StringUtils.isBlank(msgContent)){
            RequestOptions options = new RequestOptions();
            options.timeout(30000);
            String imageStorePath = null;
            try{
                JSONObject msgContentObj = JSONObject.parseObject(msgContent);
                // Stored dimensions resize the view before the image loads, so the row does not
                // jump when the bitmap arrives. The view is resized only when both dimensions are
                // positive.
                if(msgContentObj.containsKey("width")&&msgContentObj.containsKey("height")){
                    int width = msgContentObj.getInteger("width");
                    int height = msgContentObj.getInteger("height");
                    if(width>0&&height>0){
                        mathWidthAndHeight(width,height,imageView);
                    }
                }
                // A local filePath wins. Otherwise the "-small" variant path is built from OssUrl
                // and storagePath. If a file of that name already exists in picture storage it is
                // loaded from disk; if not, a download is requested and the remote URL is loaded
                // meanwhile. A later render finds the downloaded file.
                if(!StringUtils.isBlank(message.getFilePath())){
                    imageStorePath = message.getFilePath();
                }else{
                    imageStorePath = FileUtils.assembleFileName(GatewayConfig.OssUrl + File.separator +  msgContentObj.getString("storagePath"), "-small");
                    // The file name is everything after the last '/', and it is used both for the
                    // local lookup and for the download event.
                    String fileName = imageStorePath.substring(imageStorePath.lastIndexOf("/") + 1, imageStorePath.length());
                    String savePath = FileUtils.getPictureStoragePath();
                    File file = new File(savePath, fileName);
                    if(!file.exists()){
                        messageSmallPictureDownload(message,fileName);
                    }else{
                        imageStorePath = file.getAbsolutePath();
                    }

                }
                Glide.with(ApplicationContext.getCurrentActivity())
                        .load(imageStorePath)
                        .error(R.drawable.bxc)
                        .override(250, 250)
                        .placeholder(R.drawable.bxc)
                        .apply(options)
                        .fitCenter()
                        .into(imageView);
            }catch (Exception e){
                // Non-JSON content is treated as a local image path. inJustDecodeBounds reads only
                // the dimensions without decoding pixels, so the view can be sized before Glide
                // loads the file at 200x200.
                if(e instanceof JSONException){
                    BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
                    bitmapFactoryOptions.inJustDecodeBounds  = true;

                    BitmapFactory.decodeFile(msgContent,bitmapFactoryOptions);
                    mathWidthAndHeight(bitmapFactoryOptions.outWidth,bitmapFactoryOptions.outHeight,imageView);
                    Glide.with(ApplicationContext.getCurrentActivity())
                            .load(msgContent)
                            .error(R.drawable.bxc)
                            .override(200, 200)
                            .placeholder(R.drawable.bxc)
                            .apply(options)
                            .fitCenter()
                            .into(imageView);
                }
            }

            // The tag goes on the parent LinearLayout, so the whole picture area is what carries
            // the message identity.
            LinearLayout imageViewParent = (LinearLayout)imageView.getParent();
            imageViewParent.setTag(tagJsonObject);
            messageSelfExceptionCommon(view,message);
        }

    }
    /**
     * Scales an image down so its longer side equals a limit of round(120dp + 0.5). At density 2
     * the limit is round(240.5) = 241. An 800x400 image gives w = 800-241 = 559 and h = 559/2.0 =
     * 279, which yields 241x121. Square and portrait images use the height branch. Images within
     * the limit keep their size because w and h stay 0.
     */
    private void mathWidthAndHeight(int width, int  height, ImageView imageView) {
        int pxHeight = Math.round(120*scale+0.5f);

        int pxWidth = Math.round(120*scale+0.5f);//dp
        int w = 0;
        int h = 0;
        if(width > height){
            if(width > pxWidth){
                w = width - pxWidth;
                float p = (float)width/(float)height;
                h = (int) ((int) w / p);
            }
        }
        else
        {
            if(height > pxHeight){
                h = height - pxHeight;
                float p = (float)height/(float)width;
                w = (int) ((int) h / p);
            }
        }

        if(w<width){
            width -= w;
        }
        if(h<height){
            height -= h;
        }

        ViewGroup.LayoutParams lp =imageView.getLayoutParams();
        lp.width=width;
        lp.height=height;
        imageView.setLayoutParams(lp);
    }
    /**
     * Group pictures use event type 6 and single-chat pictures type 3. The event carries the
     * content JSON, local path, origin flag and the small-file name derived by the caller, and is
     * posted on the default EventBus.
     */
    private void messageSmallPictureDownload(Message pictureMessage,String fileName){
        DownloadFileFromOssEvent downloadFileFromOssEvent = new DownloadFileFromOssEvent();
        if(pictureMessage.getGroupId() >0 ){
            downloadFileFromOssEvent.type = 6;
        }else{
            downloadFileFromOssEvent.type = 3;
        }
        downloadFileFromOssEvent.content = pictureMessage.getContent();
        downloadFileFromOssEvent.filePath = pictureMessage.getFilePath();
        downloadFileFromOssEvent.isOrigin = pictureMessage.isHasOrigin();
        downloadFileFromOssEvent.fileName = fileName;
        EventBus.getDefault().post(downloadFileFromOssEvent);
    }
    /**
     * 对方发来的语音通话
     * @param view       需要绘制信息的视图
     * @param message
     * @param tagJsonObject
     */
    private void messageCall(View view, Message message,JSONObject tagJsonObject){
        // The call summary is shown exactly as the content string, with no JSON parsing and no
        // exception line.
        LinearLayout layout = (LinearLayout)view.findViewById(R.id.linearLayoutYuyintonghua);
        TextView tv = (TextView)view.findViewById(R.id.linearLayoutYuyintonghuaInnerTextView);
        tv.setText(message.getContent());
        layout.setTag(tagJsonObject);
    }
    /**
     * 文件
     * @param view       需要绘制信息的视图
     * @param message
     * @param tagJsonObject
     */
    private void messageFiles(View view, Message message,JSONObject tagJsonObject){
        // JSON content supplies fileName and a preformatted size. Non-JSON content is a local
        // path, whose name and size are read from the file. The type icon is chosen from the file
        // name. With blank content only the tag is set.
        LinearLayout layout = (LinearLayout)view.findViewById(R.id.linearLayoutFiles);
        TextView tvFileName = (TextView) view.findViewById(R.id.tvFileName);
        TextView tvFileSize = (TextView) view.findViewById(R.id.tvFileSize);
        ImageView ivFileType = (ImageView) view.findViewById(R.id.imageViewFileType);
        String msgContent = message.getContent();
        if(!StringUtils.isBlank(msgContent)){
            String fileName = null;
            try{
                JSONObject msgContentObj = JSONObject.parseObject(msgContent);

                fileName = msgContentObj.getString("fileName");
                tvFileName.setText(fileName);
                tvFileSize.setText(msgContentObj.getString("size"));
            }catch (JSONException e) {
                if(e instanceof JSONException){
                    File file = new File(msgContent);
                    fileName = file.getName();
                    tvFileName.setText(fileName);
                    tvFileSize.setText(FileUtils.getFileSize(msgContent));
                }
            }

            ivFileType.setImageResource(XiaoxiViewModel.getInstance(ApplicationContext.getCurrentActivity()).getFileDrawable(fileName));
        }


        layout.setTag(tagJsonObject);
    }

    /**
     * 视频
     * @param view       需要绘制信息的视图
     * @param message
     * @param tagJsonObject
     */
    private void messageVideo(View view, Message message,JSONObject tagJsonObject,int  inOrOutGoing){


        // Outgoing videos take the thumbnail path derived from the local file path. Incoming ones
        // use the "-small" variant of imagePath, with the same disk check and download request as
        // pictures. Any failure is printed, and the tag and exception line are still applied after
        // the catch.
        ImageView viewPic = (ImageView) view.findViewById(R.id.imageViewChatVideo);
        TextView textViewDuration = (TextView) view.findViewById(R.id.text_duration);
        String thumbnailStorePath = null;
        try{
            JSONObject msgContentObj = JSONObject.parseObject(message.getContent());
            if(msgContentObj.containsKey("width")&&msgContentObj.containsKey("height")){
                int width = msgContentObj.getInteger("width");
                int height = msgContentObj.getInteger("height");
                if(width>0&&height>0){
                    mathWidthAndHeight(width,height,viewPic);
                }
            }

            if(inOrOutGoing == 1){
                thumbnailStorePath = FileUtils.getThumbnailPath(message.getFilePath());
            }else{
                thumbnailStorePath = FileUtils.assembleFileName(GatewayConfig.OssUrl + File.separator +  msgContentObj.getString("imagePath"), "-small");
                String fileName = thumbnailStorePath.substring(thumbnailStorePath.lastIndexOf("/") + 1, thumbnailStorePath.length());
                String savePath = FileUtils.getPictureStoragePath();
                File file = new File(savePath, fileName);
                if(!file.exists()){
                    messageSmallPictureDownload(message,fileName);
                }else{
                    thumbnailStorePath = file.getAbsolutePath();
                }
            }
            // The JSON "length" value is formatted by HHMMSSUtils for the duration label.
            int length  = msgContentObj.getInteger("length");
            //更新显示时长

        textViewDuration.setText(HHMMSSUtils.convertToHHMMSS(length));

            Glide.with(ApplicationContext.getCurrentActivity())
                    .load(thumbnailStorePath)
                    .error(R.drawable.bxc)
                    .override(250, 250)
                    .placeholder(R.drawable.bxc)
                    .fitCenter()
                    .into(viewPic);
        }catch (Exception e){
            e.printStackTrace();
        }

        RelativeLayout layout =(RelativeLayout) viewPic.getParent();
        layout.setTag(tagJsonObject);
        messageSelfExceptionCommon(view,message);
    }


    /**
     * The exception line is cleared first, and only two kinds of exception text are shown; any
     * other text leaves it empty. Text containing "开启了朋友验证" gets the clickable link "发送朋友验证"
     * appended, which opens the add-friend dialog. Text containing "消息已发出" is shown as is.
     */
    private void messageSelfExceptionCommon(View view, Message message){
        TextView textViewException = (TextView) view.findViewById(R.id.textView_exception);
        if(textViewException!=null){
            textViewException.setText("");
        }
        if(!StringUtils.isBlank(message.getExceptionStr())){
            String str = message.getExceptionStr();
            if(str.contains("开启了朋友验证")){
                // Html.fromHtml followed by toString drops the tags and keeps only the text. The
                // span is then placed over the 6 link characters found with indexOf.
                str = Html.fromHtml(str+"<font><a>发送朋友验证</a></font>").toString();
                SpannableString sp = new SpannableString(str);
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View v) {
                        addFriendJump(message);
                    }
                };
                sp.setSpan(clickableSpan, str.indexOf("发送朋友验证"), str.indexOf("发送朋友验证") + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textViewException.setText(sp);
                //激活点击事件
                textViewException.setMovementMethod(LinkMovementMethod.getInstance());
            }else if(str.contains("消息已发出")){
                textViewException.setText(str);
            }
        }
    }

    /**
     * 跳转到添加好友界面
     * @param message
     */
    private void addFriendJump(Message message){
        // Looks up the message recipient (userIdTo) and builds JSON with nickname,
        // uniqueIdentifier, id and avatar. The avatar is the Base64 form of the decoded thumbnail,
        // or "" when the path is empty or decoding yields null. That JSON goes to UserInfoFragment
        // as the "data" string argument. Any exception is only printed.
        try{
            Lianxiren lianxiren = lianxirenDao.getByLianxirenId(message.getUserIdTo());
            org.json.JSONObject dataJsonObject = new org.json.JSONObject();
            dataJsonObject.put("nickname",lianxiren.getLianxirenName());
            dataJsonObject.put("uniqueIdentifier",lianxiren.getUniqueIdentifier());
            dataJsonObject.put("id",lianxiren.getLianxirenId());
            String  avatarThumbnailPath = lianxiren.getAvatarThumbnailPath();
            if(!TextUtils.isEmpty(avatarThumbnailPath)){
                Bitmap bitmap = BitmapFactory.decodeFile(avatarThumbnailPath);
                if(bitmap != null){
                    dataJsonObject.put("avatar", BitmapBase64Until.bitmapToBase64(bitmap));
                }else{
                    dataJsonObject.put("avatar","");
                }
            }else{
                dataJsonObject.put("avatar","");
            }
            Bundle bundle = new Bundle();
            bundle.putString("data",dataJsonObject.toString());
            UserInfoFragment  userInfoFragment = new UserInfoFragment();
            userInfoFragment.setArguments(bundle);
            userInfoFragment.show(ApplicationContext.getCurrentActivity().getFragmentManager(),UserInfoFragment.class.getSimpleName());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
