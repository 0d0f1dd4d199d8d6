/*
 * Shows a full-screen dialog that pages through the photo and video messages of one friend or
 * group chat, opening at the message whose id arrives in the arguments. The pager adapter builds
 * one zoomable image view per message id from the stored Base64 content and records it in viewMap.
 * Tapping a page closes the dialog, and a long press stores the page's id and opens the bottom
 * sheet. When a page becomes current, a received message that has an original drives the shared
 * label: it shows "downloaded", or, after a server size lookup, an offer to view the original.
 * Tapping that offer downloads the original in a background task, saves the new path on the
 * message and swaps the full image into the page's view.
 */
package com.xy.chat.app.aschat.xiaoxi.fragment;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.event.DefaultAsyncTask;
import com.xy.chat.app.aschat.event.Event;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.Base64Utils;
import com.xy.chat.app.aschat.util.FileUtils;
import com.xy.chat.app.aschat.util.ImageUtil;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.xiaoxi.api.MessageApi;
import com.xy.chat.app.aschat.xiaoxi.dao.Message;
import com.xy.chat.app.aschat.xiaoxi.dao.MessageDao;
import com.xy.chat.app.aschat.xiaoxi.dialog.ShowPhotoAndVideoBottomSheetDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class ShowPhotoAndVideoFragment extends MatchParentDialogFragment {

    private final String TAG = ShowPhotoAndVideoFragment.class.getSimpleName();

    private View view;

    private ViewPager viewPager;

    /**
     * Position of the opening message within datasource; stays 0 when its id is not in the query
     * result.
     */
    private int index = 0;

    private MessageDao messageDao;

    /**
     * Message ids in the order the DAO query returns them, so pager position i shows
     * datasource.get(i); null when the query returned nothing, which makes the adapter count zero.
     */
    private List<Long> datasource;

    /**
     * Lets a finished download find the view of the page it belongs to by message id.
     */
    private Map<Long, SubsamplingScaleImageView> viewMap = new HashMap<>();

    //保存的时候的主键id
    private long saveId;

    /**
     * One download label shared by all pages; its tag holds the Message that the click listener
     * acts on.
     */
    private TextView textView;

    private ShowPhotoAndVideoBottomSheetDialog showPhotoAndVideoBottomSheetDialog;

    /**
     * The bottom sheet is bound to whatever activity is current when the fragment is constructed,
     * not to the one it is later shown in.
     */
    public ShowPhotoAndVideoFragment(){

        showPhotoAndVideoBottomSheetDialog = new ShowPhotoAndVideoBottomSheetDialog(ApplicationContext.getCurrentActivity());

        showPhotoAndVideoBottomSheetDialog.setShowPhotoAndVideoFragment(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The two-argument inflate attaches the layout to container when container is non-null.
        view = inflater.inflate(R.layout.xiaoxi_show_photo_video,container);

        // initView must run first because initData sets the adapter on viewPager, and events needs
        // the pager to exist.
        initView();

        initData();

        events();

        return view;
    }

    private void initView(){

        viewPager = (ViewPager) view.findViewById(R.id.vpShowPhotoAndVideo);

        // Keeps one page on each side alive, so at most three image views exist at once; at
        // position 4, pages 3, 4 and 5 are held.
        viewPager.setOffscreenPageLimit(1);

    }

    private void initData(){

        try{

            messageDao = Manager.getInstance().getMessageDao();

            Bundle data = getArguments();

            // getLong returns 0 for a missing key, so a missing friendId or groupId is passed to
            // the query as 0.
            long friendId = data.getLong("friendId");

            long groupId = data.getLong("groupId");

            long mId = data.getLong("id");

            List<Message> messages = messageDao.queryFriendOrGroupChatPhotoAndVideo(friendId,groupId);

            if(messages != null && messages.size() > 0){

                datasource = new ArrayList<>();

                for(int i = 0; i < messages.size(); i++){

                    long id = messages.get(i).getId();

                    // If several messages matched mId, the last one would win; with no match index
                    // keeps its value.
                    if(mId == id){

                        index = i;

                    }

                    datasource.add(id);

                }

            }

            // Set even when datasource is null; the adapter then reports zero pages.
            viewPager.setAdapter(pagerAdapter);

            viewPager.setCurrentItem(index);

        }catch (Exception e){

            // A failure before setAdapter leaves the pager with no adapter and no pages.
            e.printStackTrace();
        }

    }

    /**
     * Counts onPageScrolled calls so that only the first one checks the opening page, which may
     * get no onPageSelected call, for example when index is 0 and the pager already starts there.
     */
    int pageScrollCount = 0;

    private void events(){


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                pageScrollCount++;

                if(pageScrollCount == 1){

                    // Uses index, the opening page, not the scrolled position.
                    isDownloadAndShowSize(datasource.get(index));

                }

            }

            @Override
            public void onPageSelected(int position) {

                // Hides the previous page's label first; it stays hidden unless the new message
                // qualifies below.
                textView.setVisibility(View.INVISIBLE);

                if(datasource != null && datasource.size() > 0){

                    final long  mId = datasource.get(position);

                    isDownloadAndShowSize(mId);

                }


            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    /**
     * Reloads the message and acts only when it has an original and was sent by another user:
     * downloaded shows a disabled "downloaded" label, otherwise the size is fetched. Own messages
     * and those without an original leave the label as onPageSelected set it. Any exception, such
     * as a missing message, is swallowed.
     */
    private void isDownloadAndShowSize(long mId){

        try{

            Message message = messageDao.getById(mId);

            if(message.isHasOrigin() && message.getUserIdFrom() != MySharedPreferences.getUserId(getActivity())){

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

    private void getImageSize(final Message message){

        // Posts the messageId with the user's token to the image gateway; the response's "data"
        // string is shown as the size, e.g. "view original (1.2MB)" if data were "1.2MB".
        final String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_IMAGE_API) + "/api/v1/message/getImageSize";
        final String mToken = MySharedPreferences.getToken(getActivity());
        RestClient rest = RestClient.getInstance();
        Map<String,Object> m = new HashMap<>();
        m.put("messageId",message.getMessageId());
        rest.postAsyn(url, m, mToken, new CallbackSuccess() {
            @Override
            public void callback(JSONObject object) throws Exception {

                final String data = object.getString("data");

                // Rechecks the download flag because the reply arrives later, and skips the UI
                // when the fragment is no longer attached.
                if(!message.isOriginDownloaded() && getActivity() != null){

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            textView.setVisibility(View.VISIBLE);
                            textView.setTag(message);
                            textView.setEnabled(true);
                            // The message is stored as the tag so textClickListener knows which
                            // original to fetch.
                            textView.setOnClickListener(textClickListener);
                            textView.setText("查看原图(" + data + ")");

                        }
                    });

                }
            }
        }, new CallbackFail() {
            @Override
            public void callback(final Exception e) {

                if(getActivity() != null){

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Failures surface only as a toast with the exception message.
                            TipsUtils.showToast(getActivity(), e.getMessage(), Toast.LENGTH_SHORT);

                        }
                    });

                }

            }
        });

    }

    //长按的话保存图片
    private View.OnLongClickListener imageLongClickListener = new View.OnLongClickListener() {


        @Override
        public boolean onLongClick(View v) {

            // The tag is the message id set in instantiateItem; it is unboxed to long for
            // savePicture.
            saveId = (long) v.getTag();

            if(!showPhotoAndVideoBottomSheetDialog.isShowing()){

                showPhotoAndVideoBottomSheetDialog.show();

            }

            return false;
        }
    };

    private View.OnClickListener textClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Disabled during the download to block repeat taps; onComplete, or the
            // already-downloaded branch, re-enables it.
            textView.setEnabled(false);

            textView.setClickable(false);

            final Message message = (Message) v.getTag();

            if(!message.isOriginDownloaded()){

                textView.setText("下载中...");

                new DefaultAsyncTask(){

                    @Override
                    protected AsyncTaskResult doExecute(Event event) throws Exception {

                        String fileRandom = null;

                        FileOutputStream fos = null;

                        try {

                            String token = null;

                            //是自己上传的图片
                            if(message.getUserIdFrom() == MySharedPreferences.getUserId(getActivity())){

                                String sourcePath = message.getFilePath();

                                File sourceFile = new File(sourcePath);

                                String dir = getActivity().getExternalFilesDir(null).getPath() + "/images";

                                File mkdir = new File(dir);

                                if(!mkdir.exists()){

                                    mkdir.mkdirs();

                                }

                                // Each download gets a fresh name, e.g. <external
                                // files>/images/<random uuid>.jpg, so older files are never
                                // overwritten.
                                fileRandom = dir + "/" + UUID.randomUUID().toString() + ".jpg";

                                sourceFile.delete();

                                //文件已经被删除了
                                if(!sourceFile.exists()){

                                    File ff = new File(fileRandom);

                                    if(!ff.exists()){

                                        ff.createNewFile();

                                    }

                                    //重新下载
                                    fos = new FileOutputStream(ff);

                                    long messageId = message.getMessageId();

                                    token = MySharedPreferences.getToken(getActivity());

                                    MessageApi.getInstance().downloadOriginPicture(messageId,token,fos);

                                    //删除还没清理完全
                                }else{

                                    org.apache.commons.io.FileUtils.copyFile(sourceFile,new File(fileRandom));

                                }

                                message.setOriginDownloaded(true);

                                message.setFilePath(fileRandom);

                                // Persists the downloaded flag and new path through the DAO's list
                                // add with a one-element list.
                                messageDao.add(Arrays.asList(message));

                                // Returns here, so an own message never reaches the shared
                                // download or the view swap below.
                                return null;

                            }else{

                                // Received message: only prepares the target file and stream; the
                                // download itself runs after the if.
                                String dir = getActivity().getExternalFilesDir(null).getPath() + "/images";

                                File mkdir = new File(dir);

                                if(!mkdir.exists()){

                                    mkdir.mkdirs();

                                }

                                fileRandom = dir + "/" + UUID.randomUUID().toString() + ".jpg";

                                File ff = new File(fileRandom);

                                if(!ff.exists()){

                                    ff.createNewFile();

                                }

                                //重新下载
                                fos = new FileOutputStream(ff);


                            }

                            long messageId = message.getMessageId();

                            token = MySharedPreferences.getToken(getActivity());

                            // Streams the original into fos, which the finally block closes on
                            // success and failure alike.
                            MessageApi.getInstance().downloadOriginPicture(messageId,token,fos);

                            message.setOriginDownloaded(true);

                            message.setFilePath(fileRandom);

                            messageDao.add(Arrays.asList(message));

                            // Copied into a final local so the Runnable can capture it.
                            final String fileRandom2 = fileRandom;

                            // post runs the swap on the UI thread, finding the page's view by
                            // message id and loading the new file through ImageUtil.rotate.
                            textView.post(new Runnable() {
                                @Override
                                public void run() {

                                    viewMap.get(message.getId()).setImage(ImageSource.uri(ImageUtil.rotate(fileRandom2)));

                                }
                            });


                        }catch (Exception e){

                            Log.i(TAG,e.getMessage(),e);

                            // Rethrown after logging so the task reports failure and onFailed
                            // shows the error text.
                            throw e;

                        }finally {

                            if(fos != null){

                                try {
                                    fos.close();
                                } catch (IOException e) {

                                }
                            }

                        }

                        // The result is not used; the label text depends only on whether doExecute
                        // threw.
                        return null;

                    }

                    @Override
                    protected void onFailed(AsyncTaskResult result) {

                        textView.setText("下载失败");

                    }

                    @Override
                    protected void onSuccess(AsyncTaskResult result) {

                        textView.setText("已下载");

                    }

                    @Override
                    protected void onComplete(AsyncTaskResult result) {

                        // Re-enabled on both success and failure, so a failed download can be
                        // retried by tapping again.
                        textView.setEnabled(true);

                        textView.setClickable(true);

                    }
                }.execute();

            }else{

                textView.setEnabled(true);

                textView.setClickable(true);

            }

        }
    };

    private PagerAdapter pagerAdapter = new PagerAdapter() {

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the image view itself, so identity comparison suffices.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {

            SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(getActivity());

            // Looked up in the fragment's root each time a page is built, so it always resolves to
            // the same label.
            textView = (TextView) view.findViewById(R.id.tvDownload);

            try{

                if(datasource != null && datasource.size() > 0){

                    final long  mId = datasource.get(position);

                    Message message = messageDao.getById(mId);

                    // The string FileUtils derives from the message content is Base64-decoded into
                    // image bytes; if that yields null, the page stays blank but is still tagged
                    // and mapped.
                    String filePath = FileUtils.getVoiceOrPictureFile(message.getContent());

                    byte[] imgData = Base64Utils.decode(filePath);

                    if(imgData != null){

                        imageView.setImage(ImageSource.bitmap(ImageUtil.fromBytesToBitmap(imgData)));

                        // Allows zooming up to five times the image's size.
                        imageView.setMaxScale(5.0f);

                    }

                    //设置tag
                    imageView.setTag(mId);

                    // The latest view built for an id replaces any earlier one in the map.
                    viewMap.put(mId,imageView);

                }

            }catch (Exception e){

            }

            // Listeners are attached even when loading failed, so a blank page can still be tapped
            // to close.
            imageView.setOnClickListener(imageClickListener);

            imageView.setOnLongClickListener(imageLongClickListener);

            container.addView(imageView);

            return imageView;
        }

        @Override
        public int getCount() {

            // Zero when no messages were found, which leaves the pager empty.
            return datasource == null ? 0 : datasource.size();

        }

    };

    private View.OnClickListener imageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // A single tap anywhere on an image closes the dialog.
            dismiss();

        }

    };

    /**
     * Saves the image of the message id recorded by the last long press; saveId is 0 if no long
     * press has happened.
     */
    public void savePicture(){

        ImageUtil.saveImage(saveId,getActivity());

    }

}
