/*
 * Shows the message thread of one problem report, downloaded from the server for the subject id
 * passed in as the "id" argument. onCreateView wires a ListView to the inner adapter and requests
 * the first page, then puts the current user's avatar into a bitmap cache taken from Manager, then
 * attaches the button handlers. The adapter keeps each message as a map, inflates one of two row
 * layouts depending on the sender's userId, and shows an attachment link on rows that name image
 * files. Pages arrive through asynchronous RestClient callbacks and are appended on the UI thread.
 * The answer button opens ExceptionAnswerFragment for the same subject, and page() reloads the
 * thread from the start.
 */
package com.xy.chat.app.aschat.wo.fragment;

import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.cache.Manager;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.dao.LianxirenDao;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.MySharedPreferences;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 软件问题-处理中 fragment
 * 展示聊天记录列表
 */
public class ExceptionHandleFragment extends MatchParentDialogFragment {

    private View view;
    /**
     * Read from the "id" argument; sent as "subjectId" both in the list request and to the answer
     * dialog.
     */
    private long subjectId = 0;
    private int status = 0;
    /**
     * Taken from Manager's singleton; getView reads the avatar from it on every self row.
     */
    private LruCache<String, Bitmap> lruCache = Manager.getInstance().getBitmapCache();
    /**
     * Built as "avatarBitmap#" plus the current user id in initBitMap; getView looks up the avatar
     * under this key.
     */
    private String avatarBitmapKey;

    public ExceptionHandleFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.wo_exception_handle, container, false);
        subjectId = getArguments().getLong("id");
        status = getArguments().getInt("status");
        init();
        initBitMap();
        events();
        return view;
    }

    /**
     * On a cache miss, loads the current user's contact row and decodes its thumbnail file into
     * the cache. A SQLException is printed and treated like a missing contact; a blank path or a
     * file that fails to decode leaves the cache empty, so self rows get no avatar set.
     */
    private void initBitMap() {
        avatarBitmapKey = "avatarBitmap#" + MySharedPreferences.getUserId(getActivity());
        Bitmap bitmap = lruCache.get(avatarBitmapKey);
        if (bitmap == null) {
            LianxirenDao lianxirenDao = new LianxirenDao();
            Lianxiren lianxiren = null;
            try {
                lianxiren = lianxirenDao.getByLianxirenId(MySharedPreferences.getUserId(getActivity()));
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (lianxiren != null) {
                String avatarThumbnailPath = lianxiren.getAvatarThumbnailPath();
                if (!StringUtils.isBlank(avatarThumbnailPath)) {
                    Bitmap newBitmap = BitmapFactory.decodeFile(avatarThumbnailPath);
                    if (newBitmap != null) {
                        lruCache.put(avatarBitmapKey, newBitmap);
                    }
                }
            }
        }
    }

    private void events() {
        view.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExceptionHandleFragment.this.dismiss();
            }
        });
        view.findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExceptionHandleFragment.this.dismiss();
            }
        });
        // The reply dialog receives the subject under the "subjectId" argument.
        view.findViewById(R.id.answer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExceptionAnswerFragment fragment = new ExceptionAnswerFragment();
                Bundle bundle = new Bundle();
                bundle.putLong("subjectId", subjectId);
                fragment.setArguments(bundle);
                FragmentManager manager2 = ApplicationContext.getCurrentActivity().getFragmentManager();
                fragment.show(manager2, ExceptionAnswerFragment.class.getSimpleName());
            }
        });
    }

    private ExceptionHandleAdapter adapter;

    private void init() {
        adapter = new ExceptionHandleAdapter();
        ListView listView = (ListView) view.findViewById(R.id.exceptionChatList);
        listView.setAdapter(adapter);
        this.page();
    }

    /**
     * Reloads from page 1 and drops the rows already loaded.
     */
    public void page() {
        adapter.firstPage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rows are maps built in nextPage with userId (Long), content, importTime (String), attachment
     * (Integer) and fileNames (JSONArray); getView casts each value to exactly these types.
     */
    public class ExceptionHandleAdapter extends BaseAdapter {
        private List<Map<String, Object>> dataSource = new ArrayList<Map<String, Object>>();
        /**
         * Paging counters are overwritten from each server response; nextPage itself does not
         * compare them with currentPage.
         */
        private int total = 0;
        private int currentPage = 0;
        private int totalPage = 0;

        public ExceptionHandleAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return dataSource.size();
        }

        @Override
        public Object getItem(int arg0) {
            return dataSource.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        int i = 0;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Map<String, Object> data = dataSource.get(position);
            // The map holds a boxed Long, so this cast and unboxing match how nextPage stores the
            // value.
            long userId = (Long) data.get("userId");
            //用户id为0代表客服发送消息
            if (userId == 0) {
                // getViewTypeCount is not overridden, so ListView may hand back a view of either
                // layout. The holder's avatar field tells them apart: null marks a support view
                // and non-null a self view. Example: a recycled self view offered for a userId 0
                // row has a non-null avatar, so a fresh support layout is inflated.
                if (convertView == null) {
                    convertView = cacheViewKefu(convertView);
                } else {
                    ViewHolder tempViewHolder = (ViewHolder) convertView.getTag();
                    if (tempViewHolder.imageViewAvatar != null) {
                        convertView = cacheViewKefu(convertView);
                    }
                }
            } else {
                if (convertView == null) {
                    convertView = cacheViewSelf(convertView);
                } else {
                    ViewHolder tempViewHolder = (ViewHolder) convertView.getTag();
                    if (tempViewHolder.imageViewAvatar == null) {
                        convertView = cacheViewSelf(convertView);
                    }
                }
            }
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            viewHolder.textViewCreateTime.setText((String) data.get("importTime"));
            viewHolder.textViewContent.setText((String) data.get("content"));
            int attachment = (Integer) data.get("attachment");

            // Only self rows have an avatar view; on a cache miss the view keeps whatever bitmap
            // it already had.
            if (userId > 0) {
                Bitmap bitmap = lruCache.get(avatarBitmapKey);
                if (bitmap != null) {
                    viewHolder.imageViewAvatar.setImageBitmap(bitmap);
                }
            }

            //是否设置附件查看数据
            viewHolder.linearLayoutFujian.setVisibility(View.GONE);
            // The link needs a positive attachment count and at least one name ending in ".jpg" or
            // ".png", matched case-sensitively. Example: ["a.txt", "b.png"] sets has at i=1 and
            // stops; ["a.txt"] alone keeps the link hidden.
            if (attachment > 0) {
                //需要展示附件查看框
                JSONArray array = (JSONArray) data.get("fileNames");
                boolean has = false;
                for (int i = 0; i < array.length(); i++) {
                    try {
                        String fileName = (String) array.get(i);
                        if (fileName.endsWith(".jpg") || fileName.endsWith(".png")) {
                            has = true;
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (has) {
                    viewHolder.linearLayoutFujian.setVisibility(View.VISIBLE);
                    viewHolder.linearLayoutFujian.setOnClickListener(fujianListener);
                    // The row map goes in the tag so that the single shared listener can find this
                    // row's file names.
                    viewHolder.linearLayoutFujian.setTag(data);
                }
            }
            return convertView;
        }

        /**
         * One listener serves all rows. It applies the same extension filter again and passes only
         * the image names to the download dialog under "fileNames"; a name that fails to read is
         * printed and skipped.
         */
        View.OnClickListener fujianListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, Object> data = (Map<String, Object>) v.getTag();
                JSONArray array = (JSONArray) data.get("fileNames");
                ArrayList<String> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    try {
                        String imageName = (String) array.get(i);
                        //过滤
                        if (imageName.endsWith(".jpg") || imageName.endsWith(".png")) {
                            list.add(imageName);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                ExceptionDownLoadImageFragment fragment = new ExceptionDownLoadImageFragment();
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("fileNames", list);
                fragment.setArguments(bundle);
                FragmentManager manager2 = ApplicationContext.getCurrentActivity().getFragmentManager();
                fragment.show(manager2, ExceptionDownLoadImageFragment.class.getSimpleName());
            }
        };

        /**
         * Inflated with no parent. This holder sets imageViewAvatar, and that non-null field is
         * how getView recognises a self view.
         */
        private View cacheViewSelf(View convertView) {
            ViewHolder viewHolder = new ViewHolder();
            convertView = getActivity().getLayoutInflater().inflate(R.layout.wo_exception_handle_item_self, null);
            ImageView imageViewAvatar = (ImageView) convertView.findViewById(R.id.avatar);
            viewHolder.imageViewAvatar = imageViewAvatar;
            TextView textViewCreateTime = (TextView) convertView.findViewById(R.id.createTime);
            viewHolder.textViewCreateTime = textViewCreateTime;
            TextView textViewContent = (TextView) convertView.findViewById(R.id.content);
            viewHolder.textViewContent = textViewContent;
            LinearLayout linearLayoutFujian = (LinearLayout) convertView.findViewById(R.id.queryFujian);
            viewHolder.linearLayoutFujian = linearLayoutFujian;
            convertView.setTag(viewHolder);
            return convertView;
        }

        /**
         * This holder leaves imageViewAvatar null, which getView uses to recognise a support view.
         */
        private View cacheViewKefu(View convertView) {
            ViewHolder viewHolder = new ViewHolder();
            convertView = getActivity().getLayoutInflater().inflate(R.layout.wo_exception_handle_item_kefu, null);
            TextView textViewCreateTime = (TextView) convertView.findViewById(R.id.createTime);
            viewHolder.textViewCreateTime = textViewCreateTime;
            TextView textViewContent = (TextView) convertView.findViewById(R.id.content);
            viewHolder.textViewContent = textViewContent;
            LinearLayout linearLayoutFujian = (LinearLayout) convertView.findViewById(R.id.queryFujian);
            viewHolder.linearLayoutFujian = linearLayoutFujian;
            convertView.setTag(viewHolder);
            return convertView;
        }

        /**
         * Resetting to 0 makes nextPage's increment request page 1. The list only redraws once the
         * response reaches addData.
         */
        public void firstPage() {
            dataSource.clear();
            currentPage = 0;
            nextPage();
        }

        public void nextPage() {
            String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/appexception/getlist";
            RestClient restClient = RestClient.getInstance();
            String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());
            // Incremented before the request is sent, so the request carries the page being
            // fetched; the response's pageNum then overwrites it.
            currentPage++;
            Map<String, Object> postBody = new HashMap<String, Object>();
            postBody.put("page", currentPage);
            // Up to 200 messages are asked for per page.
            postBody.put("pageSize", 200);
            postBody.put("subjectId", subjectId);

            // Rows are parsed inside the callback but appended only on the UI thread, where
            // ListView reads dataSource.
            restClient.postAsyn(url, postBody, token, new CallbackSuccess() {
                @Override
                public void callback(JSONObject json) throws Exception {
                    int rTotal = json.getInt("totalRecord");
                    int rTotalPage = json.getInt("totalPage");
                    int rCurrentPage = json.getInt("pageNum");
                    total = rTotal;
                    currentPage = rCurrentPage;
                    totalPage = rTotalPage;

                    JSONArray array = json.getJSONArray("data");
                    final List<Map<String, Object>> listTemp = new ArrayList<Map<String, Object>>();
                    // If any row lacks one of these fields its getter throws before addData is
                    // posted, so none of that response's rows are shown.
                    if (array != null && array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            Map<String, Object> data = new HashMap<String, Object>();
                            long userId = array.getJSONObject(i).getLong("userId");
                            String content = array.getJSONObject(i).getString("content");
                            String importTime = array.getJSONObject(i).getString("importTime");
                            int attachment = array.getJSONObject(i).getInt("attachment");
                            JSONArray fileNames = array.getJSONObject(i).getJSONArray("fileNames");
                            data.put("userId", userId);
                            data.put("content", content);
                            data.put("importTime", importTime);
                            data.put("attachment", attachment);
                            data.put("fileNames", fileNames);
                            listTemp.add(data);
                        }
                    }

                    ExceptionHandleFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addData(listTemp);
                        }
                    });

                }
            }, new CallbackFail() {
                // Failures are not reported, and the list keeps its current rows.
                @Override
                public void callback(Exception e) {

                }
            });
        }

        /**
         * Notifies even when nothing is added, so a list cleared by firstPage redraws empty.
         */
        public void addData(List<Map<String, Object>> ds) {
            if (ds != null && ds.size() > 0) {
                dataSource.addAll(ds);
            }
            this.notifyDataSetChanged();
        }

        /**
         * imageViewAvatar is null in support rows, and getView relies on that to choose between
         * layouts.
         */
        public class ViewHolder {
            public ImageView imageViewAvatar;
            public TextView textViewCreateTime;
            public TextView textViewContent;
            public LinearLayout linearLayoutFujian;
        }
    }

}
