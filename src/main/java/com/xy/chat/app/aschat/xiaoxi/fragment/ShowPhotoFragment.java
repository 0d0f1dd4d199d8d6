/*
 * Shows a chat's photo and video messages as a full-screen, swipeable, zoomable pager that opens
 * on the tapped message. Each page loads a local file when one exists; otherwise it posts a
 * download request on EventBus. Startup runs in a fixed order: onCreateView inflates the layout,
 * then initView finds the pager, then initData fills datasource and sets the adapter, and last
 * events attaches the page listener. A hint label offers to download the original image for photos
 * sent by others. The two main-thread subscribers update the page view stored in viewMap and that
 * hint when a download ends. The fragment is registered on EventBus from onCreate until onDestroy.
 */
package com.xy.chat.app.aschat.xiaoxi.fragment;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.util.FileUtils;
import com.xy.chat.app.aschat.util.ImageUtil;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.xiaoxi.dao.Message;
import com.xy.chat.app.aschat.xiaoxi.dao.MessageDao;
import com.xy.chat.app.aschat.xiaoxi.dialog.ShowPhotoAndVideoBottomSheetDialog;
import com.xy.chat.app.aschat.xiaoxi.eventBus.DownloadFileFromOssEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.OriginPictureDownloadEvent;
import com.xy.chat.app.aschat.xiaoxi.eventBus.OriginPictureDownloadFailEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShowPhotoFragment extends MatchParentDialogFragment {

    private final String TAG = ShowPhotoFragment.class.getSimpleName();
//    根布局
    private View view;
//    分页显示图片
    private ViewPager viewPager;
//    查看原图的提示
    private TextView textView;
//    初始显示的页码
    private int index = 0;
//    图片消息 id 集合
    private List<Long> datasource;
//    将每个图片放入 Map 中，根据 id 直接找到对应的 View ,并设置图片。
    private Map<Long, SubsamplingScaleImageView> viewMap = new HashMap<>();
//    消息记录的 Dao
    private MessageDao messageDao;


    /**
     * ViewPager 的 pagerAdapter
     */
    private PagerAdapter pagerAdapter = new PagerAdapter() {

        // The object is the view that instantiateItem added and returned, and isViewFromObject
        // compares them by identity, so removing it clears the page.
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new zoomable view is built for every page, including pages the pager rebuilds
            // after they left the offscreen limit.
            SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(getActivity());
            // A loading drawable with a rotating animation stands in until the real image is set
            // here or by a download subscriber.
            imageView.setImage(ImageSource.resource(R.drawable.dialog_loading_img));
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.animation);
//            线性（匀速）加载视图
            animation.setInterpolator(new LinearInterpolator());
//            设置开始动画
            imageView.startAnimation(animation);

            // A max scale of 1 stops the placeholder from being zoomed; it is raised to 5 once a
            // real image is shown.
            imageView.setMaxScale(1f);
            // One hint label on the root layout is shared by every page, so every page writes to
            // the same view.
            textView = (TextView) view.findViewById(R.id.tvDownload);
            try{
//                注意数据的安全 null判断
                if(null != datasource && datasource.size() > 0) {
                    // The position indexes datasource directly, so pages keep the order returned
                    // by the DAO query in initData.
                    long messageId = datasource.get(position);
                    Message message = messageDao.getById(messageId);
                    String content = message.getContent();
                    JSONObject msgObj = JSONObject.parseObject(content);
                    String storagePath = msgObj.getString("storagePath");
                    // The file name is the text after the last slash, so "a/b/c.jpg" gives
                    // "c.jpg"; with no slash, lastIndexOf returns -1 and the whole string is kept.
                    String fileName = storagePath.substring(storagePath.lastIndexOf("/") + 1, storagePath.length());
                    File file = new File(FileUtils.getPictureStoragePath(), fileName);
                    String filePath = message.getFilePath();
                    // A download is posted only when both the copy in the picture directory is
                    // missing and the message has no filePath; in that case the placeholder keeps
                    // spinning.
                    if (!file.exists() && StringUtils.isBlank(message.getFilePath())) {
                        DownloadFileFromOssEvent downloadFileFromOssEvent = new DownloadFileFromOssEvent();
                        downloadFileFromOssEvent.id = messageId;
                        downloadFileFromOssEvent.type = message.getType();
                        downloadFileFromOssEvent.content = message.getContent();
                        downloadFileFromOssEvent.filePath = message.getFilePath();
                        EventBus.getDefault().post(downloadFileFromOssEvent);
                    } else {
                        imageView.clearAnimation();
                        // A stored filePath wins over the picture-directory copy, and the same
                        // path drives the rotation so the image shows upright.
                        imageView.setImage(ImageSource.uri(StringUtils.isBlank(filePath)?file.getPath():filePath));
                        imageView.setMaxScale(5f);
                        imageView.setRotation(ImageUtil.getRotateDegree(StringUtils.isBlank(filePath)?file.getPath():filePath));
                    }
                    // The message id tag lets the long-click listener know which picture to save.
                    imageView.setTag(messageId);
                    // The latest view created for an id is kept in the map. Download events update
                    // that view, also when the pager recreates the page.
                    viewMap.put(messageId,imageView);
                }
            }catch (Exception e){
                // When the message is missing or its JSON is bad, the exception is printed and the
                // placeholder page is still added below, so the pager keeps one view per position.
                e.printStackTrace();
            }
            container.addView(imageView);
            imageView.setOnClickListener(imageClickListener);
            imageView.setOnLongClickListener(imageLongClickListener);
            return imageView;
        }

        @Override
        public int getCount() {
            return datasource.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    };

    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };
    private long saveId;

    //    长按弹出保存图片的弹窗
    private View.OnLongClickListener imageLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The tag is the message id set in instantiateItem, and it is kept for savePicture.
            saveId = (long) v.getTag();
            if (! showPhotoAndVideoBottomSheetDialog.isShowing()) {
                showPhotoAndVideoBottomSheetDialog.show();
            }
            return false;
        }
    };

//    显示视频和图片的弹窗
    private ShowPhotoAndVideoBottomSheetDialog showPhotoAndVideoBottomSheetDialog;


//    onPageScrolled 回调的次数
    int scrollCount = 0;

    public ShowPhotoFragment(){
        // The bottom sheet is built once per fragment on the current activity and is given this
        // fragment.
        showPhotoAndVideoBottomSheetDialog = new ShowPhotoAndVideoBottomSheetDialog(ApplicationContext.getCurrentActivity());
        showPhotoAndVideoBottomSheetDialog.setShowPhotoAndVideoFragment(ShowPhotoFragment.this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration must happen before any download request is posted, so the result events
        // reach the subscribers below.
        EventBus.getDefault().register(this);
    }

    /**
     * 初始化 fragment
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.xiaoxi_tupian_zhanshi, container);
        // initView must run before initData, because initData sets the adapter on the pager that
        // initView finds.
        initView();
        initData();
        events();
        return view;
    }


    private void initView() {
        viewPager = (ViewPager) view.findViewById(R.id.vpShowPhotoAndVideo);
//        预加载到 viewPager 的 view 个数
        viewPager.setOffscreenPageLimit(1);
    }


    private void initData() {
        try {
            messageDao = Manager.getInstance().getMessageDao();
            Bundle args = getArguments();
//            针对群聊和私聊
            long friendId = args.getLong("friendId");
            long groupId = args.getLong("groupId");
            long targetMsgId = args.getLong("id");
            List<Message> messageList = messageDao.queryFriendOrGroupChatPhotoAndVideo(friendId, groupId);
            if(null != messageList && messageList.size() > 0) {
                datasource = new ArrayList<Long>();
                for (int i = 0; i < messageList.size(); i++) {
                    long id = messageList.get(i).getId();
                    // When the tapped id is not in the list, index stays 0 and the pager opens on
                    // the first item.
                    if (targetMsgId == id) {
                        index = i;
                    }
                    datasource.add(id);
                }
            }
            // The adapter is set only after datasource is filled, because getCount reads its size.
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(index);

        }catch (Exception e){
            e.printStackTrace();
        }
    }


    private void events() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The listener is added after setCurrentItem in initData, so onPageSelected never
                // reports the starting page. The first onPageScrolled callback shows the hint for
                // that page once; later calls do nothing.
                scrollCount++;
                if(scrollCount==1){
                    isDownloadAndShowSize(datasource.get(index));
                }
            }

            @Override
            public void onPageSelected(int position) {
                // The hint is hidden on every page change, and isDownloadAndShowSize shows it
                // again only when it applies to the new page.
                textView.setVisibility(View.INVISIBLE);
                if(null != datasource && datasource.size() > 0) {
                    long id = datasource.get(position);
                    isDownloadAndShowSize(id);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    /**
     * 判断原图是否已下载，未下载时显示原图的大小；本人发送的图片不展示原图。
     * @param id
     */
    private void isDownloadAndShowSize(long id){
        try{
            Message message = messageDao.getById(id);
            // Only messages that have an original and were sent by another user get a hint.
            if(message.isHasOrigin() && (message.getUserIdFrom()!= MySharedPreferences.getUserId(getActivity()))){
                // Once the original is downloaded, the hint shows a disabled "downloaded" label
                // instead of a size.
                if(message.isOriginDownloaded()){
                    textView.setVisibility(View.VISIBLE);
                    textView.setText("已下载");
                    textView.setEnabled(false);
                }else{
                    getImageSize(message);
                }
            }
        }catch (Exception e){

        }
    }

    private View.OnClickListener textClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The hint is disabled as soon as it is tapped, so a running download is not requested
            // twice. The download failure event enables it again.
            textView.setEnabled(false);
            textView.setClickable(false);
            // The tag is the Message that getImageSize stored when it set up the hint.
            Message message = (Message) v.getTag();
            if (! message.isOriginDownloaded()) {
                textView.setText("下载中...");
            }
            DownloadFileFromOssEvent downloadFileFromOssEvent = new DownloadFileFromOssEvent();
            downloadFileFromOssEvent.id = message.getId();
            downloadFileFromOssEvent.type = message.getType();
            downloadFileFromOssEvent.content = message.getContent();
            downloadFileFromOssEvent.filePath = message.getFilePath();
            // isOrigin marks this as a request for the original image rather than the preview.
            downloadFileFromOssEvent.isOrigin = message.isHasOrigin();
            EventBus.getDefault().post(downloadFileFromOssEvent);
        }
    };

    /**
     * 获取图片大小
     * @param message
     */
    private void getImageSize(Message message) {
        // The size text is taken from the content JSON as stored and placed inside the hint label,
        // which becomes tappable.
        if (! message.isOriginDownloaded()) {
            String content = message.getContent();
            JSONObject fileObject = JSONObject.parseObject(content);
            String size = fileObject.getString("size");
            textView.setVisibility(View.VISIBLE);
            textView.setTag(message);
            textView.setEnabled(true);
            textView.setOnClickListener(textClickListener);
            textView.setText("查看原图("+size+")");
        }
    }


    /**
     * 保存图片
     */
    public void savePicture (){
        // saveId holds the id from the most recent long press, or 0 if there has been none.
        ImageUtil.saveImage(saveId, getActivity());
    }


    /**
     * 原生图片下载成功,ui更新
     * @param originPictureDownloadEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void originPictureDownloadEvent(OriginPictureDownloadEvent originPictureDownloadEvent) {
        Message message = originPictureDownloadEvent.message;
        // The view is looked up by message id, so a result updates whatever page view was created
        // last for that message.
        SubsamplingScaleImageView subsamplingScaleImageView = viewMap.get(message.getId());
        String filePath = message.getFilePath();
        subsamplingScaleImageView.setImage(ImageSource.uri(filePath));
        subsamplingScaleImageView.setMaxScale(5f);
        subsamplingScaleImageView.setRotation(ImageUtil.getRotateDegree(filePath));
        subsamplingScaleImageView.clearAnimation();
        // The hint becomes "downloaded" and disabled only when the event's message says the
        // original is now stored.
        if (message.isOriginDownloaded()) {
            textView.setText("已下载");
            textView.setEnabled(false);
            textView.setClickable(false);
        }
    }

    /**
     * 原生图片下载失败, ui显示
     * @param originPictureDownloadFailEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void originPictureDownloadFailEvent(OriginPictureDownloadFailEvent originPictureDownloadFailEvent) {
        Message message = originPictureDownloadFailEvent.message;
        SubsamplingScaleImageView subsamplingScaleImageView = viewMap.get(message.getId());
        // On failure the spinner stops, and the hint is re-enabled so the user can tap to retry.
        subsamplingScaleImageView.clearAnimation();
        if (!message.isOriginDownloaded()) {
            textView.setText("下载失败");
            textView.setEnabled(true);
            textView.setClickable(true);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering pairs with the register call in onCreate, so events stop reaching a
        // destroyed fragment.
        EventBus.getDefault().unregister(this);
    }
}
