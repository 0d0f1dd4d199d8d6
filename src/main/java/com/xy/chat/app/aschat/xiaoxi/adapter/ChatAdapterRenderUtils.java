/*
 * Turns one chat Message at a time into a filled list-row view for an adapter that passes the
 * recycled view, a side flag (1 for rows this user sent, anything else for received rows) and the
 * message. render decides whether the recycled view can be reused or a layout must be inflated. It
 * then fills the parts every row shares: avatar, group nickname, timestamp, read label and sending
 * or failed state. Last, it hands off to one content method per message type; most of them parse
 * the JSON content and fall back to treating the content as a local file path. Clickable areas are
 * tagged with a small JSON object holding the message id and type, and the root view is tagged
 * with the list of types its layout serves. Missing thumbnails and avatars are requested by
 * posting EventBus events rather than downloaded here.
 */
package com.xy.chat.app.aschat.xiaoxi.adapter;

import com.xy.chat.app.aschat.config.GatewayConfig;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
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
import com.xy.chat.app.aschat.lianxiren.event.DownloadAvatarFromOssEvent;
import com.xy.chat.app.aschat.lianxiren.fragment.UserInfoFragment;
import com.xy.chat.app.aschat.lianxiren.viewmodel.LianxirenViewModel;
import com.xy.chat.app.aschat.network.NetworkStatusManager;
import com.xy.chat.app.aschat.util.HHMMSSUtils;
import com.xy.chat.app.aschat.util.FileUtils;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.view.ProgressBarModel;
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

public class ChatAdapterRenderUtils {

    /**
     * Created on the first getInstance call and shared from then on; the constructor reads the
     * current activity, so one must exist at that moment.
     */
    private static ChatAdapterRenderUtils chatAdapterRenderUtils = null;

    /**
     * Returns the shared instance, building it on first use with the contact DAO and the screen
     * density of whatever activity is current then.
     */
    public static ChatAdapterRenderUtils getInstance() {
        if (chatAdapterRenderUtils == null) {
            chatAdapterRenderUtils = new ChatAdapterRenderUtils();
        }
        return chatAdapterRenderUtils;
    }

    /**
     * Static, so it is read once when the class initializes, from the activity current at that
     * time; it bounds the text bubble and voice bubble widths below.
     */
    public final static int currentWidth = ApplicationContext.getCurrentActivity().getResources().getDisplayMetrics().widthPixels;
    public final static int currentHeight = ApplicationContext.getCurrentActivity().getResources().getDisplayMetrics().heightPixels;
    private LianxirenDao lianxirenDao;
    /**
     * Display density used to turn dp into pixels; at density 3.0, 120 dp becomes 360 px.
     */
    private float scale;

    public ChatAdapterRenderUtils() {
        lianxirenDao = Manager.getInstance().getLianxirenDao();
        scale = ApplicationContext.getCurrentActivity().getResources().getDisplayMetrics().density;
    }

    /**
     * Returns the view to show for this message, either the recycled one or a newly inflated one.
     * Any exception is printed and swallowed, and the method returns convertView as it stood at
     * that point, possibly still unfilled or without its new type tag.
     */
    public View render(View convertView, int viewType, Message message) {
        try {
            Activity currentActivity = ApplicationContext.getCurrentActivity();
            int type = message.getType();
            if (convertView == null) {
                convertView = inflateView(convertView, viewType, type);
            } else {
                Object tag = convertView.getTag();
                // The tag is the type list written at the end of an earlier render; a view with no
                // tag, or whose list lacks this message's type, is thrown away and a layout is
                // inflated again.
                List<Integer> tagList = (List<Integer>) tag;
                if (tagList == null || !tagList.contains(type)) {
                    convertView = inflateView(convertView, viewType, type);
                }
            }

            //渲染之前,要将一些共有的东西做好渲染操作
            long messageId = message.getId();
            // Identifies the message to click handlers: the same object is set as the tag on the
            // content area and on the failure icon, carrying only the id and the type.
            JSONObject data = new JSONObject();
            data.put("id", messageId);
            data.put("type", type);

            ImageView imageViewAvatar = (ImageView) convertView.findViewById(R.id.imageViewAvatar);//头像
            TextView datetime = (TextView) convertView.findViewById(R.id.datetime);//消息发送时间
            TextView nickname = (TextView) convertView.findViewById(R.id.nickname);//昵称
            // Hidden first because rows are recycled; it is shown again only for a group message
            // whose sender is a known contact.
            nickname.setVisibility(View.GONE);

            ProgressBar progressBarSending = null;
            ImageView imageViewSentFail = null;
            // Only sent-side layouts hold the sending spinner, the failure icon and the read
            // labels. The null checks cover sent layouts without them, and all of them start
            // hidden so a recycled row shows nothing stale.
            if (viewType == 1) {//仅仅在发送时使用下列操作
                progressBarSending = (ProgressBar) convertView.findViewById(R.id.progressBarSending);//消息发送中
                imageViewSentFail = (ImageView) convertView.findViewById(R.id.imageViewSentFail);//消息发送失败
                if (progressBarSending != null) {
                    progressBarSending.setVisibility(View.GONE);
                    imageViewSentFail.setVisibility(View.GONE);
                }

                TextView textViewUnread = (TextView) convertView.findViewById(R.id.textViewUnread);//消息对方是否读取过
                TextView textViewRead = (TextView) convertView.findViewById(R.id.textViewRead);//消息对方是否读取过
                if (textViewUnread != null) {
                    textViewUnread.setVisibility(View.GONE);
                    textViewRead.setVisibility(View.GONE);

                    // Read labels apply only outside groups (groupId not above 0): status 0 shows
                    // the unread label, and any other status shows the read one.
                    if (message.getGroupId() <= 0) {//群聊不用设置
                        if (message.getStatus() == 0) {
                            textViewUnread.setVisibility(View.VISIBLE);
                            textViewRead.setVisibility(View.GONE);
                        } else {
                            textViewUnread.setVisibility(View.GONE);
                            textViewRead.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            //当是接收消息的时候
            long userId = MySharedPreferences.getUserId(currentActivity);
            // For sent rows userId stays the current user, so the own avatar is drawn. For
            // received rows it becomes the peer, whichever of sender and recipient is not this
            // user. Example: current user 7 and a message from 7 to 9 gives the avatar of 9.
            if (viewType != 1) {//若是接收到的消息,要对用户id设置为userIdFrom,因为接收到的消息都是来自用户id为userIdFrom的手机
                if (message.getUserIdFrom() == userId) { // 刚好给定的用户id 是自己
                    userId = message.getUserIdTo();
                } else {                                //刚好给定的用户id 是对方
                    userId = message.getUserIdFrom();
                }
            }

            // For these three types the avatar is made INVISIBLE rather than GONE, so it keeps its
            // space in the row and no contact lookup is done.
            if (type == 11 || type == 9 || type == 10) {
                imageViewAvatar.setVisibility(View.INVISIBLE);
            } else {
                // A user missing from the contact table gets the default user icon instead.
                Lianxiren lianxiren = lianxirenDao.getByLianxirenId(userId);

                if (lianxiren != null) {
                    LianxirenViewModel.getInstance(currentActivity).renderAvatarView(lianxiren, imageViewAvatar);
                } else {
                    imageViewAvatar.setImageResource(R.drawable.ic_user);
                }

                // In a group the nickname comes from the actual sender, not from the avatar user
                // chosen above, and it stays hidden when the sender is not a contact.
                if (message.getGroupId() > 0) {//若是群聊

                    Lianxiren sender = lianxirenDao.getByLianxirenId(message.getUserIdFrom());// 消息发送者
                    if (sender != null) {
                        nickname.setText(sender.getLianxirenName());
                        nickname.setVisibility(View.VISIBLE);
                    }
                }
                imageViewAvatar.setVisibility(View.VISIBLE);
            }

            Date createTime = message.getCreateTime();  // 消息发送时间
            // A missing create time is replaced by now, so the row shows the current time and the
            // two-minute check below treats the message as just sent.
            if (createTime == null) {
                createTime = new Date();
            }
            datetime.setText(DateFormatUtils.format(createTime, "MM-dd HH:mm:ss"));
            //先判断消息在本地发没发成功；其次判断消息服务器接不接受
            //只有当消息在本地都没法发送成功，才能判断服务器接不接受
            //若本地发送失败
            if (message.getIsSendOut() != 1 && viewType == 1 && type != 12) {//发送，并且不是电话

                Date current = new Date();
                //判断条件，需要本地有网络，并且exceptionStr没异常，并发送时间小于2分钟没发送成功。即可判定为sending
                if (NetworkStatusManager.connected && StringUtils.isBlank(message.getExceptionStr())
                        && current.getTime() - createTime.getTime() < 2 * 60 * 1000) {
                    progressBarSending.setVisibility(View.VISIBLE);
                } else {// 网络未连接; 不能发送; 本地不能发送且发送超过两分钟;
                    imageViewSentFail.setVisibility(View.VISIBLE);
                    imageViewSentFail.setTag(data);
                }
            }

            // Types come in pairs that share one layout (1/4, 2/5, 3/6, 21/31, 22/32, 23/33), and
            // type 12 stands alone. A type outside this chain leaves the list empty, so the next
            // render of that view always inflates anew.
            List<Integer> typeList = new ArrayList<>();//将可以复用同一个view的type保存在tag中
            if (type == 1) {
                messageText(convertView, message, data);
                typeList.add(1);
                typeList.add(4);
            } else if (type == 4) {
                messageText(convertView, message, data);
                typeList.add(1);
                typeList.add(4);
            } else if (type == 2) {
                messageVoice(convertView, message, data);
                typeList.add(2);
                typeList.add(5);
            } else if (type == 5) {
                messageVoice(convertView, message, data);
                typeList.add(2);
                typeList.add(5);
            } else if (type == 3) {
                messagePicture(convertView, message, data);
                typeList.add(3);
                typeList.add(6);
            } else if (type == 6) {
                messagePicture(convertView, message, data);
                typeList.add(3);
                typeList.add(6);
            } else if (type == 21) {
                messageVideo(convertView, message, data, viewType);
                typeList.add(21);
                typeList.add(31);
            } else if (type == 31) {
                messageVideo(convertView, message, data, viewType);
                typeList.add(21);
                typeList.add(31);
            } else if (type == 12) {
                messageCall(convertView, message, data);
                typeList.add(12);
            } else if (type == 22) {
                messageFiles(convertView, message, data);
                typeList.add(22);
                typeList.add(32);
            } else if (type == 32) {
                messageFiles(convertView, message, data);
                typeList.add(22);
                typeList.add(32);
            } else if (type == 23) {
                messageCard(convertView, message, data, viewType);
                typeList.add(23);
                typeList.add(33);
            } else if (type == 33) {
                messageCard(convertView, message, data, viewType);
                typeList.add(23);
                typeList.add(33);
            }

            // Written last, so an exception anywhere above leaves the previous tag in place.
            convertView.setTag(typeList);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Maps the message type and side to a layout, mirroring the pairs in render; the incoming
     * convertView is ignored. For any other type the id stays 0, inflation throws, and render's
     * catch returns the view it was given.
     */
    private View inflateView(View convertView, int viewType, int type) {
        int view_type_id = 0;
        if (type == 1) {
            view_type_id = viewType == 1 ? R.layout.xiaoxi_item_self_text : R.layout.xiaoxi_item_other_text;
        } else if (type == 4) {
            view_type_id = viewType == 1 ? R.layout.xiaoxi_item_self_text : R.layout.xiaoxi_item_other_text;
        } else if (type == 2) {
            view_type_id = viewType == 1 ? R.layout.xiaoxi_item_self_voice : R.layout.xiaoxi_item_other_voice;
        } else if (type == 5) {
            view_type_id = viewType == 1 ? R.layout.xiaoxi_item_self_voice : R.layout.xiaoxi_item_other_voice;
        } else if (type == 3) {
            view_type_id = viewType == 1 ? R.layout.xiaoxi_item_self_picture : R.layout.xiaoxi_item_other_picture;
        } else if (type == 6) {
            view_type_id = viewType == 1 ? R.layout.xiaoxi_item_self_picture : R.layout.xiaoxi_item_other_picture;
        } else if (type == 21) {
            view_type_id = viewType == 1 ? R.layout.xiaoxi_item_self_video : R.layout.xiaoxi_item_other_video;
        } else if (type == 31) {
            view_type_id = viewType == 1 ? R.layout.xiaoxi_item_self_video : R.layout.xiaoxi_item_other_video;
        } else if (type == 12) {
            view_type_id = viewType == 1 ? R.layout.xiaoxi_item_self_call : R.layout.xiaoxi_item_other_call;
        } else if (type == 22) {
            view_type_id = viewType == 1 ? R.layout.xiaoxi_item_self_file : R.layout.xiaoxi_item_other_file;
        } else if (type == 32) {
            view_type_id = viewType == 1 ? R.layout.xiaoxi_item_self_file : R.layout.xiaoxi_item_other_file;
        } else if (type == 23) {
            view_type_id = viewType == 1 ? R.layout.xiaoxi_item_self_card : R.layout.xiaoxi_item_other_card;
        } else if (type == 33) {
            view_type_id = viewType == 1 ? R.layout.xiaoxi_item_self_card : R.layout.xiaoxi_item_other_card;
        }
        convertView = ApplicationContext.getCurrentActivity().getLayoutInflater().inflate(view_type_id, null);
        return convertView;
    }

    /**
     * Text content is read from the contentText field of the JSON content. If parsing fails, the
     * raw content string is shown instead.
     */
    private void messageText(View convertView, Message message, JSONObject data) {
        // 文本消息
        TextView tv = convertView.findViewById(R.id.content);

        // 将textView可选择化
        tv.setTextIsSelectable(true);

        // 去除textView中的图片
        tv.setCompoundDrawables(null, null, null, null);

        // 宽度自适应内容
        tv.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
        // 最大宽度为屏幕宽度减去120dp
        int maxWidth = Math.round(scale * 120);
        // Example: a 1080 px wide screen at density 3 gives 360 px reserved and a 720 px maximum
        // text width.
        tv.setMaxWidth(currentWidth - maxWidth);

        try {
            JSONObject content = JSONObject.parseObject(message.getContent());

            String contentText = content.getString("contentText");

            tv.setText(contentText);
        } catch (Exception e) {
            tv.setText(message.getContent());
        }

        // The content view carries the message id and type for its own click or selection
        // handlers.
        tv.setTag(data);//便于data 转换
        messageSelfExceptionCommon(convertView, message);
    }

    /**
     * Sizes a voice bubble by duration and shows the seconds count. The playing animation follows
     * whether this message id equals the adapter's currently playing voice id.
     */
    private void messageVoice(View convertView, Message message, JSONObject data) {
        ImageView voiceTips = (ImageView) convertView.findViewById(R.id.voiceTips);
        if (voiceTips != null) {
            voiceTips.setVisibility(View.GONE);
            //voiceTips的逻辑
            if (message.getVoiceIsPlay() == false) {
                voiceTips.setVisibility(View.VISIBLE);
            }
        }

        LinearLayout linearLayoutYuyin = (LinearLayout) convertView.findViewById(R.id.linearLayoutYuyin);//语音的背景图
        TextView seconds = (TextView) convertView.findViewById(R.id.seconds);//语音时长
        // Cleared first so a recycled row never shows the previous duration, even if a later step
        // throws.
        seconds.setText(null);// 先把值清空
        // 语音单独处理
        AnimationUtils.updateVoiceMessageUIPlayingState(linearLayoutYuyin,
                message.getId() == ChatAdapter.currentPlayingVoiceMessageId);

        //控制按钮的长度
        int maxWidth = Math.round(scale * 100);
        // The bubble may be at most the screen width minus 100 dp.
        int maxWidthVoice = currentWidth - maxWidth;

        int minWidth = Math.round(scale * 80);
        int realWidth = 0;

        String content = message.getContent();
        int length = 0;
        // The duration normally comes from the length field. When the content is not JSON it is
        // taken as a local audio URI; a throwaway MediaPlayer reads its duration in milliseconds,
        // which is cut to whole seconds with a minimum of 1. Any other failure, such as a missing
        // length key, leaves length at 0 and the bubble at its minimum width.
        try {
            JSONObject object = JSONObject.parseObject(content);
            length = object.getInteger("length");// 语音的时间
        } catch (Exception e) {
            // 内容不是JSON时，按本地语音文件读取时长
            if (e instanceof JSONException) {
                Uri uri = Uri.parse(content);
                MediaPlayer mp = MediaPlayer.create(
                        ApplicationContext.getCurrentActivity(), uri);
                if (mp != null) {
                    length = mp.getDuration() / 1000;
                    // The player exists only to read the duration, so it is released at once.
                    mp.release();
                }
                if (length < 1) {
                    length = 1;
                }
            }
        }
        // Width grows by round(2 dp) per second over an 80 dp base, capped at the maximum. At
        // density 3 on a 1080 px screen: 10 s gives 240 + 60 = 300 px, and 100 s gives 840 px,
        // capped to 780 px.
        int plusLength = Math.round(scale * 2) * length;
        realWidth = minWidth + plusLength;

        int realSecondsWidth = realWidth > maxWidthVoice ? maxWidthVoice : realWidth;
        ViewGroup.LayoutParams layoutParams = linearLayoutYuyin.getLayoutParams();
        layoutParams.width = realSecondsWidth;
        linearLayoutYuyin.setLayoutParams(layoutParams);

        // Shown as the number of seconds followed by a double quote, e.g. 10".
        seconds.setText(length + "\"");

        linearLayoutYuyin.setTag(data);

        messageSelfExceptionCommon(convertView, message);
    }

    /**
     * Nothing is done for blank content, so the row keeps whatever the recycled view last showed
     * and gets no tag. Otherwise the image source is the local filePath if one is set, or else a
     * small-image copy derived from storagePath. Non-JSON content is read as a local image path.
     */
    private void messagePicture(View convertView, Message message, JSONObject data) {
        ImageView iv = (ImageView) convertView.findViewById(R.id.chatItemImageView);//图片
        String content = message.getContent();
        if (!StringUtils.isBlank(content)) {//图片内容不为空
            String resultImagePath = "";// 最终实际的路径

            RequestOptions requestOptions = new RequestOptions();
            requestOptions.timeout(30000);

            try {
                JSONObject object = JSONObject.parseObject(content);
                // Without a positive width and height the image view keeps its current size, which
                // on a recycled row is the previous picture's.
                if (object.containsKey("width") && object.containsKey("height")) {
                    int width = object.getInteger("width");
                    int height = object.getInteger("height");
                    if (width > 0 && height > 0) {
                        mathWidthAndHeight(width, height, iv);
                    }
                }

                //对于发送消息，filePath不为空
                String filePath = message.getFilePath();
                // A set filePath is always loaded, even when the file is gone; in that case a
                // download is also posted with the file name after the last slash, e.g.
                // /sdcard/a/b.jpg gives b.jpg.
                if (!StringUtils.isBlank(filePath)) {//filePath 不为空
                    String fileName = filePath;
                    int lastIndex = fileName.lastIndexOf("/");
                    fileName = fileName.substring(lastIndex + 1, fileName.length());
                    File file = new File(filePath);
                    if (!file.exists()) {//不存在 去下载文件
                        resultImagePath = filePath;//先以原文件path，当原文件不存在时，便于回调事件后，设置好图片
                        messageSmallPictureDownload(message, fileName);
                    } else {//存在，直接设置值即可
                        resultImagePath = filePath;
                    }
                } else {//filePath是空，去storagePath取值
                    // The small-image URL is the OSS base, a separator and storagePath, with
                    // "-small" added by assembleFileName. If a file of that name is in the local
                    // picture folder it is loaded; otherwise the remote URL is loaded and a
                    // download of that name is posted.
                    String storagePath = object.getString("storagePath");
                    //由原图路径拼接小图路径
                    String smallPicturePath = GatewayConfig.OssUrl
                            + File.separator + storagePath;
                    smallPicturePath = FileUtils.assembleFileName(smallPicturePath,
                            "-small");
                    int lastIndex = smallPicturePath.lastIndexOf("/");
                    //小图文件名称
                    String smallPictureFileName = smallPicturePath
                            .substring(lastIndex + 1, smallPicturePath.length());
                    //根据小图文件名称，寻找到本地小图路径
                    File localSmallPictureDir = new File(FileUtils.getPictureStoragePath());//本地存放小图路径的文件夹
                    File localSmallPictureFile = new File(localSmallPictureDir, smallPictureFileName);//本地小图文件
                    if (!localSmallPictureFile.exists()) {//本地小图文件不存在，去oss下载
                        resultImagePath = smallPicturePath;//先以远程小图路径，当本地小图文件不存在时，便于回调事件后，设置好图片
                        messageSmallPictureDownload(message, smallPictureFileName);
                    } else {//本地小图文件存在，直接设置
                        resultImagePath = localSmallPictureFile.getAbsolutePath();
                    }
                }

                // Decodes at most 250 by 250 px with a 30 s timeout, showing the same drawable as
                // placeholder and on error.
                Glide.with(ApplicationContext.getCurrentActivity())
                        .load(resultImagePath)
                        .error(R.drawable.bxc)
                        .override(250, 250)
                        .placeholder(R.drawable.bxc)
                        .apply(requestOptions)
                        .fitCenter()
                        .into(iv);

            } catch (Exception e) {
                // Only a JSON parse failure means a local path; other exceptions skip the image
                // load, but the tag and exception text below are still set. inJustDecodeBounds
                // lets decodeFile fill in the dimensions without allocating the bitmap.
                if (e instanceof JSONException) {
                    //根据本地路径下面的图片大小，设置显示图片的大小,本地发送
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // 只读取图片尺寸，不加载图片内容
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(content, options);
                    mathWidthAndHeight(options.outWidth, options.outHeight, iv);

                    Glide.with(ApplicationContext.getCurrentActivity())
                            .load(content)
                            .error(R.drawable.bxc)
                            .override(250, 250)
                            .placeholder(R.drawable.bxc)
                            .apply(requestOptions)
                            .fitCenter()
                            .into(iv);
                }
            }

            // The tag goes on the image's parent, so picture layouts must wrap the image view
            // directly in a LinearLayout or this cast throws.
            LinearLayout linearLayout = (LinearLayout) iv.getParent();
            linearLayout.setTag(data);//便于取值
            messageSelfExceptionCommon(convertView, message);
        }
    }

    /**
     * Scales the longer side down to minWH px, keeping the aspect ratio; images whose longer side
     * fits are left at their real size. Example at density 2: minWH is round(240.5) = 241, and
     * 1000 by 500 gives cutX 759 and cutY (int)(759 / 2.0) = 379, so the view is 241 by 121. Equal
     * sides take the height branch.
     */
    private void mathWidthAndHeight(int realWidth, int realHeight, ImageView iv) {
        int minWH = Math.round(120 * scale + 0.5f);
        int cutX = 0;
        int cutY = 0;
        if (realWidth > realHeight) {//宽度大于高度
            if (realWidth > minWH) {
                cutX = realWidth - minWH;
                cutY = (int) (cutX / ((float) realWidth / realHeight));
            }
        } else {//高度大于宽度
            if (realHeight > minWH) {
                cutY = realHeight - minWH;
                cutX = (int) (cutY / ((float) realHeight / realWidth));
            }
        }

        //按比例裁减后的宽高
        cutX = cutX < realWidth ? realWidth - cutX : realWidth;
        cutY = cutY < realHeight ? realHeight - cutY : realHeight;
        ViewGroup.LayoutParams layoutParams = iv.getLayoutParams();
        layoutParams.width = cutX;
        layoutParams.height = cutY;
        iv.setLayoutParams(layoutParams);
    }

    /**
     * Asks an EventBus subscriber to fetch a small image. The event type is 6 for group messages
     * and 3 otherwise, even when the request is for a video thumbnail. It passes the raw content,
     * the local path, the has-original flag and the file name to use.
     */
    private void messageSmallPictureDownload(Message message, String fileName) {
        DownloadFileFromOssEvent downloadFileFromOssEvent = new DownloadFileFromOssEvent();
        downloadFileFromOssEvent.type = message.getGroupId() > 0 ? 6 : 3;
        downloadFileFromOssEvent.content = message.getContent();
        downloadFileFromOssEvent.filePath = message.getFilePath();
        downloadFileFromOssEvent.isOrigin = message.isHasOrigin();//是否有原图
        downloadFileFromOssEvent.fileName = fileName;
        EventBus.getDefault().post(downloadFileFromOssEvent);
    }

    /**
     * The content string is shown as-is, with no JSON parsing, and the row gets the shared data
     * tag.
     */
    private void messageCall(View convertView, Message message, JSONObject data) {
        LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutYuyintonghua);//消息的背景图
        TextView textView = (TextView) convertView.findViewById(R.id.linearLayoutYuyintonghuaInnerTextView);//消息内容
        textView.setText(message.getContent());
        linearLayout.setTag(data);
    }

    /**
     * The progress bar shows only on the row whose message id matches the progress model's current
     * id. replaceProgressBar then hands that row's bar to the model, so progress updates reach the
     * view now showing the message.
     */
    private void messageFiles(View convertView, Message message, JSONObject data) {
        LinearLayout linearLayoutFiles = (LinearLayout) convertView.findViewById(R.id.linearLayoutFiles);//file  消息
        TextView tvFileName = (TextView) convertView.findViewById(R.id.tvFileName);//file name
        TextView tvFileSize = (TextView) convertView.findViewById(R.id.tvFileSize);//file size
        ImageView file_type_img = (ImageView) convertView.findViewById(R.id.imageViewFileType);
        ProgressBar progress_bar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
        progress_bar.setVisibility(View.GONE);
        if (message.getId() == ProgressBarModel.getInstance().getCurrentId()) {
            progress_bar.setVisibility(View.VISIBLE);
            ProgressBarModel.getInstance().replaceProgressBar(progress_bar);//替换当前的进度条
        }

        String content = message.getContent();// 文件消息
        // Name and size come from the fileName and size fields, with size shown as text exactly as
        // stored. Non-JSON content is treated as a local path, naming it by the last path element
        // and measuring it with FileUtils. The icon is picked from the file name, and blank
        // content leaves name, size and icon from the recycled row.
        if (!StringUtils.isBlank(content)) {
            String fileName = null;
            try {
                JSONObject object = JSONObject.parseObject(content);
                fileName = object.getString("fileName");// 文件名称
                tvFileName.setText(fileName);

                String size = object.getString("size");
                tvFileSize.setText(size);
            } catch (JSONException e) {
                if (e instanceof JSONException) {
                    File file = new File(content);
                    fileName = file.getName();// 文件名
                    tvFileName.setText(fileName);

                    String size = FileUtils.getFileSize(content);
                    tvFileSize.setText(size);
                }
            }

            // 获取文件的图标
            int fileDrawable = XiaoxiViewModel.getInstance(ApplicationContext.getCurrentActivity()).getFileDrawable(fileName);
            file_type_img.setImageResource(fileDrawable);
        }

        linearLayoutFiles.setTag(data);
    }

    /**
     * Sizes the video cover like a picture and shows its duration. The thumbnail comes from the
     * local video for sent rows that have a filePath, and from a small image derived from the
     * imagePath field otherwise.
     */
    private void messageVideo(View convertView, Message message, JSONObject data, int viewType) {
        ImageView iv = (ImageView) convertView.findViewById(R.id.imageViewChatVideo);//视频
        TextView textDuration = (TextView) convertView.findViewById(R.id.text_duration);//时长
        String content = message.getContent();
        try {
            JSONObject object = JSONObject.parseObject(content);
            if (object.containsKey("width") && object.containsKey("height")) {
                int width = object.getInteger("width");
                int height = object.getInteger("height");
                if (width > 0 && height > 0) {
                    mathWidthAndHeight(width, height, iv);
                }
            }

            String videoThumbnailUrl = "";//视频缩略图
            if (viewType == 1) {
                videoThumbnailUrl = FileUtils.getThumbnailPath(message.getFilePath());
                // Sent rows without a local video always load the remote small-image URL; a
                // download is posted only when no local copy of that name exists.
                if (StringUtils.isBlank(message.getFilePath())) {//本地视频路径为空
                    //由原图路径拼接缩略图路径
                    String smallPicturePath = GatewayConfig.OssUrl
                            + File.separator + object.getString("imagePath");
                    smallPicturePath = FileUtils.assembleFileName(smallPicturePath,
                            "-small");
                    videoThumbnailUrl = smallPicturePath;
                    int lastIndex = smallPicturePath.lastIndexOf("/");
                    //小图文件名称
                    String smallPictureFileName = smallPicturePath
                            .substring(lastIndex + 1, smallPicturePath.length());
                    //根据小图文件名称，寻找到本地小图路径
                    File localSmallPictureDir = new File(FileUtils.getPictureStoragePath());//本地存放小图路径的文件夹
                    File localSmallPictureFile = new File(localSmallPictureDir, smallPictureFileName);//本地小图文件
                    if (!localSmallPictureFile.exists()) {//本地小图文件不存在，去oss下载
                        messageSmallPictureDownload(message, smallPictureFileName);
                    }
                }
            } else {
                String smallPicturePath = GatewayConfig.OssUrl
                        + File.separator + object.getString("imagePath");
                smallPicturePath = FileUtils.assembleFileName(smallPicturePath,
                        "-small");
                int lastIndex = smallPicturePath.lastIndexOf("/");
                //小图文件名称
                String smallPictureFileName = smallPicturePath
                        .substring(lastIndex + 1, smallPicturePath.length());
                //根据小图文件名称，寻找到本地小图路径
                File localSmallPictureDir = new File(FileUtils.getPictureStoragePath());//本地存放小图路径的文件夹
                File localSmallPictureFile = new File(localSmallPictureDir, smallPictureFileName);//本地小图文件
                // Received rows use the local small image when present, else the remote URL while
                // a download of it is posted.
                if (!localSmallPictureFile.exists()) {//本地小图文件不存在，去oss下载
                    videoThumbnailUrl = smallPicturePath;
                    messageSmallPictureDownload(message, smallPictureFileName);
                } else {
                    videoThumbnailUrl = localSmallPictureFile.getAbsolutePath();
                }
            }

            // Shown as mm:ss, or h:mm:ss from one hour on: 3725 s gives "1:02:05".
            int length = object.getInteger("length");
            // 设置时间,格式化
            textDuration.setText(HHMMSSUtils.convertToHHMMSS(length));


            Glide.with(ApplicationContext.getCurrentActivity())
                    .load(videoThumbnailUrl)
                    .error(R.drawable.bxc)
                    .override(250, 250)
                    .placeholder(R.drawable.bxc)
                    .fitCenter()
                    .into(iv);
        } catch (Exception e) {
            // Any failure, such as a missing imagePath or length, skips the remaining steps of the
            // try, including the thumbnail load; the tag and exception text below are still set.
            e.printStackTrace();
        }

        // The tag goes on the image's parent, so video layouts must wrap it directly in a
        // RelativeLayout.
        RelativeLayout relativeLayout = (RelativeLayout) iv.getParent();
        relativeLayout.setTag(data);
        messageSelfExceptionCommon(convertView, message);
    }

    /**
     * Fills a contact-card row from the userId, headPath and name fields. The parse is not guarded
     * here, so bad content makes render's catch return the view without its new type tag.
     */
    private void messageCard(View convertView, Message message, JSONObject data, int viewType) {
        LinearLayout linearLayoutCard = (LinearLayout) convertView.findViewById(R.id.linearLayout_card);//推荐卡片
        ImageView imageView_recommendAvatar = (ImageView) convertView.findViewById(R.id.imageView_recommendAvatar);//头像
        TextView textView_recommendNickname = (TextView) convertView.findViewById(R.id.textView_recommendNickname);//昵称
        JSONObject object = JSONObject.parseObject(message.getContent());
        long id = object.getLong("userId");
        String headPath = object.getString("headPath");
        String name = object.getString("name");
        // Own cards draw the avatar from the contact record of the card's user id, and any failure
        // there is only printed.
        if (viewType == 1) {//自己
            try {
                Lianxiren lianxiren = lianxirenDao.getByLianxirenId(id);
                LianxirenViewModel.getInstance(ApplicationContext.getCurrentActivity())
                        .renderAvatarView(lianxiren, imageView_recommendAvatar);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {//非自己
            if (StringUtils.isBlank(headPath)) {//非自己，头像为空
                Drawable drawable = ContextCompat.getDrawable(ApplicationContext.getCurrentActivity(), R.drawable.ic_user);
                imageView_recommendAvatar.setImageDrawable(drawable);
            } else {//非自己，头像不为空
                // Received cards look for a local file named after the id, e.g. 42_avatar.jpg in
                // the avatar folder. When it is absent an avatar download event is posted, and the
                // image view keeps its previous content until a later render.
                File file = new File(FileUtils.getAvatarStoragePath(ApplicationContext.getCurrentActivity()),
                        id + "_avatar.jpg");//本地存放头像文件
                if (!file.exists()) {//没有本地头像
                    DownloadAvatarFromOssEvent downloadAvatarFromOssEvent = new DownloadAvatarFromOssEvent();
                    downloadAvatarFromOssEvent.lianxirenId = id;
                    downloadAvatarFromOssEvent.avatarOssUrl = headPath;
                    EventBus.getDefault().post(downloadAvatarFromOssEvent);
                } else {
                    imageView_recommendAvatar.setImageURI(Uri.fromFile(file));
                }
            }
        }

        textView_recommendNickname.setText(name);
        linearLayoutCard.setTag(data);
        messageSelfExceptionCommon(convertView, message);
    }

    /**
     * Resets the exception line, then shows it for only two kinds of stored exception text. Text
     * containing the friend-verification notice gets a tappable link added that opens the peer's
     * profile. Text containing the sent notice is shown plain, and any other exception text leaves
     * the line empty.
     */
    private void messageSelfExceptionCommon(View convertView, Message message) {
        //显示消息的异常提示
        TextView textView_exception = (TextView) convertView.findViewById(R.id.textView_exception);
        if (textView_exception != null) {
            textView_exception.setText("");
        }

        if (!StringUtils.isBlank(message.getExceptionStr())) {
            String s = message.getExceptionStr();
            if (s.contains("开启了朋友验证")) {
                // fromHtml followed by toString strips the markup, leaving the link words as plain
                // text at the end. The span is then placed on their first occurrence in the
                // string.
                s = Html.fromHtml(s + "<font><a>发送朋友验证</a></font>").toString();
                SpannableString spannableString = new SpannableString(s);
                int beginIndex = s.indexOf("发送朋友验证");
                int endIndex = beginIndex + "发送朋友验证".length();
                spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        addFriendJump(message);
                    }
                }, beginIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                textView_exception.setText(spannableString);
                // Without a LinkMovementMethod the TextView does not pass taps to the
                // ClickableSpan.
                textView_exception.setMovementMethod(LinkMovementMethod.getInstance());
            } else if (s.contains("消息已发出")) {
                textView_exception.setText(s);
            }
        }
    }

    /**
     * Opens the profile dialog of the message's recipient, passing nickname, unique identifier, id
     * and avatar path as one JSON string under the data key. If the recipient is not a contact the
     * lookup yields null, the exception is printed and nothing opens.
     */
    private void addFriendJump(Message message) {
        try {
            //跳转到用户详细信息的fragment
            Lianxiren lianxiren = lianxirenDao.getByLianxirenId(message.getUserIdTo());
            org.json.JSONObject data = new org.json.JSONObject();
            data.put("nickname", lianxiren.getLianxirenName());
            data.put("uniqueIdentifier", lianxiren.getUniqueIdentifier());
            data.put("id", lianxiren.getLianxirenId());
            data.put("avatar", lianxiren.getAvatarThumbnailPath());

            Bundle bundle = new Bundle();
            bundle.putString("data", data.toString());

            UserInfoFragment userInfoFragment = new UserInfoFragment();
            userInfoFragment.setArguments(bundle);
            userInfoFragment.show(ApplicationContext.getCurrentActivity().getFragmentManager(),
                    UserInfoFragment.class.getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
