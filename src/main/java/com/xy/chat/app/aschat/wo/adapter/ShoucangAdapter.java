/*
 * Shows the user's saved favorite messages of one media type, fetched page by page, with each row
 * laid out for its message type. firstPage clears the list and requests page 1, and nextPage posts
 * the page and type. The success callback copies the server's page counters and hands the raw JSON
 * records to addData, which appends them on the UI thread. getView picks or reuses a layout for
 * each type group, fills the type-specific part from the record's nested content JSON and then
 * fills the shared name and time. Layout reuse depends on each row view carrying, as its tag, the
 * list of types its layout serves.
 */
package com.xy.chat.app.aschat.wo.adapter;

import com.xy.chat.app.aschat.config.GatewayConfig;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.FileUtils;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.xiaoxi.viewmodel.XiaoxiViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShoucangAdapter extends BaseAdapter {
    /**
     * Raw record objects as returned by the server; each needs "type", "content", "remark" and
     * "createTime" to render fully.
     */
    private List<JSONObject> datasource = new ArrayList<>();
    private Activity activity;
    /**
     * Public counters, set from the last successful response, so callers can compare currentPage
     * with totalPage before loading more.
     */
    public int total = 0;
    public int currentPage = 0;
    public int totalPage = 0;
    private RefreshLayout refreshLayout;
    public ShoucangAdapter(Activity activity,RefreshLayout refreshLayout){
        this.activity = activity;
        this.refreshLayout = refreshLayout;
    }

    /**
     * 设置数据
     * @param datasource
     */
    public void setData(List<JSONObject> datasource){
        // Clears and refills this list instance rather than keeping the caller's list, so later
        // changes to the argument do not reach the adapter.
        if(this.datasource != null && this.datasource.size() > 0){
            this.datasource.clear();
        }
        if(datasource != null && datasource.size() > 0){
            this.datasource.addAll(datasource);
        }
        notifyDataSetChanged();
    }

    /**
     * 第一页
     * @param type 媒体类型
     */
    public void firstPage(int type){
        // Cleared before the request so rows of the previous type disappear at once instead of
        // mixing with the new type's first page.
        if(datasource != null && datasource.size() > 0){
            datasource.clear();
            notifyDataSetChanged();
        }
        currentPage = 0;
        nextPage(type);
    }

    /**
     * 下一页
     */
    public void nextPage(int type){
        // Incremented before the call, so after page 2 this requests page 3. No page size is sent,
        // so the server decides how many rows a page holds.
        currentPage += 1;
        RestClient client = RestClient.getInstance();
        String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API);
        url += "/api/v1/user/favorite/list";
        Map<String,Object> map = new HashMap<>();
        map.put("page",currentPage);
        map.put("type",type);
        client.postAsyn(url, map, MySharedPreferences.getToken(activity), new CallbackSuccess() {
            @Override
            public void callback(JSONObject data) throws Exception {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Ends the load-more state after a delay of 2000 milliseconds.
                        refreshLayout.finishLoadMore(2000);
                    }
                });
                int total = data.getInt("totalRecord");
                int totalPage = data.getInt("totalPage");
                int currentPage = data.getInt("pageNum");
                ShoucangAdapter.this.total = total;
                ShoucangAdapter.this.currentPage = currentPage;
                ShoucangAdapter.this.totalPage = totalPage;
                List<JSONObject> datasource = new ArrayList<>();
                // isNull is true both for a missing key and for JSON null; either case adds no
                // rows, but addData still notifies the adapter.
                if(!data.isNull("data")){
                    JSONArray array = data.getJSONArray("data");
                    if(array != null && array.length() > 0) {
                        for(int i = 0; i < array.length(); i++){
                            datasource.add(array.getJSONObject(i));
                        }
                    }
                }
                addData(datasource);
            }
        }, new CallbackFail() {
            @Override
            public void callback(Exception e) {
                // The failure message shows as a long toast, and load-more is marked as failed.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity,e.getMessage(),Toast.LENGTH_LONG).show();
                        refreshLayout.finishLoadMore(false);
                    }
                });
            }
        });
    }

    /**
     * 添加数据
     * @param datasource
     */
    public void addData(List<JSONObject> datasource){
        // The list changes only on the UI thread, because the ListView reads it there through
        // getCount and getView.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(datasource != null && datasource.size() > 0){
                    ShoucangAdapter.this.datasource.addAll(datasource);
                }
                ShoucangAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return datasource.size();
    }

    @Override
    public Object getItem(int position) {
        return datasource.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try{
            JSONObject data = datasource.get(position);
            // The type decides both the layout and which show method fills it; pairs such as 1 and
            // 4 share one layout.
            int type = data.getInt("type");
            if(convertView == null){
                //组装视图
                convertView = inflateView(convertView,type);
            }else{
                // The tag was set at the end of an earlier getView and lists the types this view's
                // layout serves. With tag [1, 4], a type 4 record reuses the view, while a type 3
                // record gets a freshly inflated picture layout.
                List<Integer> typeTag = (List<Integer>)convertView.getTag();
                boolean flag = typeTag.contains(type);
                if(!flag){
                    //重新组装视图
                    convertView = inflateView(convertView,type);
                }
            }
            // Rebuilt on each bind so the tag always matches the group just shown.
            List<Integer> typeTag = new ArrayList<>();
            if(type == 1 || type == 4){
                //文字
                showText(convertView,data);
                typeTag.add(1);
                typeTag.add(4);
            }else if(type == 2 || type == 5){
                //语音
                showVoice(convertView,data);
                typeTag.add(2);
                typeTag.add(5);
            }else if(type == 3 || type == 6){
                //图片
                showPicture(convertView,data);
                typeTag.add(3);
                typeTag.add(6);
            }else if(type == 21 || type == 31){
                //视频
                showVideo(convertView,data);
                typeTag.add(21);
                typeTag.add(31);
            }else if(type == 22 || type == 32){
                //文件
                showFile(convertView,data);
                typeTag.add(22);
                typeTag.add(32);
            }
            // Runs for every type, after the type-specific part.
            showCommon(convertView,data);
            convertView.setTag(typeTag);
        }catch (Exception e){
            e.printStackTrace();
        }
        return convertView;

    }

    /**
     * 组装视图
     * @param convertView 视图
     * @param type 类型
     * @return 返回视图
     */
    private View inflateView(View convertView,int type){
        // The type groups here must match those in getView, or a reused view would lack the ids
        // that the show methods look up.
        int xml = 0;
        if(type == 1 || type == 4){
            //文字
            xml = R.layout.wo_shoucang_wenzi;
        }else if(type == 2 || type == 5){
            //语音
            xml = R.layout.wo_shoucang_yuyin;
        }else if(type == 3 || type == 6){
            //图片
            xml = R.layout.wo_shoucang_tupian;
        }else if(type == 21 || type == 31){
            //视频
            xml = R.layout.wo_shoucang_shiping;
        }else if(type == 22 || type == 32){
            //文件
            xml = R.layout.wo_shoucang_wenjian;
        }

        // Inflated without a parent.
        return activity.getLayoutInflater().inflate(xml,null);
    }

    /**
     * 显示图片
     * @param convertView 视图
     * @param data 消息记录
     */
    private void showPicture(View convertView,JSONObject data){
        try{
            ImageView imagePicture = (ImageView)convertView.findViewById(R.id.imageView_shouchang_tupian);
            // "content" is itself a JSON string, parsed with fastjson separately from the outer
            // org.json record.
            String content = data.getString("content");
            com.alibaba.fastjson.JSONObject contentObject = com.alibaba.fastjson.JSONObject.parseObject(content);
            String storagePath = contentObject.getString("storagePath");
            // The local copy is looked up by the last path segment: storagePath a/b/c.jpg gives
            // file c.jpg in the picture storage directory.
            File file = new File(FileUtils.getPictureStoragePath(),storagePath.substring(storagePath.lastIndexOf("/") + 1,storagePath.length()));
            // Without a local copy, a "-small" variant of storagePath built by
            // FileUtils.assembleFileName is loaded from the OSS base url.
            if(!file.exists()){
                //缩略图名称
                String smallImage = storagePath;
                smallImage = FileUtils.assembleFileName(smallImage,"-small");
                String url = GatewayConfig.OssUrl+File.separator+smallImage;
                Glide.with(activity).load(url).into(imagePicture);
            }else{
                Glide.with(activity).load(file).into(imagePicture);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 显示视频
     * @param convertView 视图
     * @param data 消息记录
     */
    private void showVideo(View convertView,JSONObject data){
        try{
            ImageView videoView = (ImageView)convertView.findViewById(R.id.imageView_shouchang_shiping);
            String content = data.getString("content");
            com.alibaba.fastjson.JSONObject contentObject = com.alibaba.fastjson.JSONObject.parseObject(content);
            String imagePath = contentObject.getString("imagePath");
            // Videos show a remote thumbnail derived from imagePath; no local file is checked.
            imagePath = FileUtils.assembleFileName(imagePath,"-small");
            String url = GatewayConfig.OssUrl+File.separator+imagePath;
            Glide.with(activity).load(url).into(videoView);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 显示语音
     * @param convertView 视图
     * @param data 消息数据
     */
    private void showVoice(View convertView,JSONObject data){
        try{
            TextView length = (TextView)convertView.findViewById(R.id.textView_shoucang_yuyin_length);
            String content = data.getString("content");
            com.alibaba.fastjson.JSONObject contentObject = com.alibaba.fastjson.JSONObject.parseObject(content);
            // Shown as whole seconds followed by 秒, e.g. a length of 7 shows 7秒. A missing length
            // throws on intValue, and the catch below handles it.
            length.setText(contentObject.getInteger("length").intValue()+"秒");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 显示文件
     * @param convertView 视图
     * @param data 消息数据
     */
    private void showFile(View convertView,JSONObject data){
        try{
            TextView fileName = (TextView)convertView.findViewById(R.id.textView_shoucang_wenjian_name);
            TextView fileSize = (TextView)convertView.findViewById(R.id.textView_shoucang_wenjian_size);
            ImageView imageFile = (ImageView)convertView.findViewById(R.id.imageView_shouchang_wenjian_icon);

            String content = data.getString("content");
            com.alibaba.fastjson.JSONObject contentObject = com.alibaba.fastjson.JSONObject.parseObject(content);
            String name = contentObject.getString("fileName");
            String size = contentObject.getString("size");
            // The icon resource is chosen from the file name by XiaoxiViewModel.
            int drawable = XiaoxiViewModel.getInstance(activity).getFileDrawable(name);
            imageFile.setImageResource(drawable);
            fileName.setText(name);
            // The size is shown as the raw string from content, without formatting.
            fileSize.setText(size);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 显示文本
     * @param convertView 视图
     * @param data 消息数据
     */
    private void showText(View convertView,JSONObject data){
        try{
            TextView content = (TextView)convertView.findViewById(R.id.textView_shoucang_wenzi_content);
            String dataStr = data.getString("content");
            com.alibaba.fastjson.JSONObject object = com.alibaba.fastjson.JSONObject.parseObject(dataStr);
            // Text rows show the contentText field of the nested content.
            content.setText(object.getString("contentText"));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 显示通用部分
     * @param convertView 视图
     * @param data 消息数据
     */
    private void showCommon(View convertView,JSONObject data){
        try{
            TextView nickname = (TextView)convertView.findViewById(R.id.textView_shoucang_nickname);
            TextView time = (TextView)convertView.findViewById(R.id.textView_shoucang_time);

            // The remark field fills the nickname view.
            String nicknameStr = data.getString("remark");
            String timeStr = data.getString("createTime");
            // Only the first ten characters are kept. A createTime shorter than ten characters
            // throws here, before either text is set, leaving both as they were.
            timeStr = timeStr.substring(0,10);
            nickname.setText(nicknameStr);
            time.setText(timeStr);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
