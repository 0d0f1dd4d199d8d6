/*
 * Shows a full-screen dialog that lists contacts by id, with a back text and a back icon that both
 * close it. The caller must call setUserIds before the view is created, because onCreateView hands
 * the current list to InternalAdapter once. Each row loads its contact from the contact DAO, then
 * shows the name and a decoded thumbnail. It also binds a shared call listener and tags the button
 * with the contact it loaded.
 */
package com.xy.chat.app.aschat.tonghua.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.dao.LianxirenDao;

import java.util.ArrayList;
import java.util.List;

public class UserPickerCallFragment extends MatchParentDialogFragment {

    private final static String TAG="UserPickerCallFragment";
    /**
     * Starts as an empty list, so a dialog shown without setUserIds shows no rows instead of
     * failing on null.
     */
    private List<Long> userIds=new ArrayList<>();
    private View view;
    private InternalAdapter adapter=null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.tonghua_user_picker,container,false);

        ListView listView=(ListView)view.findViewById(R.id.lv_userpicker);
        adapter=new InternalAdapter(getActivity());
        // The adapter keeps this same list object. If setUserIds is called after this point, only
        // the fragment's field changes and the adapter's list does not.
        adapter.setUserIds(this.userIds);
        listView.setAdapter(adapter);

        // Must run after view is assigned, because events looks up both back controls inside it.
        events();
        return view;
    }

    private void events(){
        TextView textView=(TextView)view.findViewById(R.id.tv_back);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        //返回键图标
        ImageView imageView=(ImageView) view.findViewById(R.id.iv_back);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public void setUserIds(List<Long> userIds) {
        // A null argument becomes an empty list, so getCount in the adapter never sees null.
        this.userIds = userIds==null?new ArrayList<Long>():userIds;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * A static nested class, so it holds no reference to the fragment. It only needs the context
     * for inflating and the DAO for lookups.
     */
    static class InternalAdapter extends BaseAdapter{

        private Context context=null;
        private List<Long> userIds=new ArrayList<>();
        private LianxirenDao userDao=null;

        InternalAdapter(Context context){
            this.context=context;
            // The DAO is fetched once from the Manager singleton and reused for every row.
            userDao= Manager.getInstance().getLianxirenDao();
        }

        public void setUserIds(List<Long> userIds) {
            this.userIds = userIds==null?new ArrayList<Long>():userIds;
        }

        @Override
        public int getCount() {
            return this.userIds.size();
        }

        @Override
        public Object getItem(int position) {
            return this.userIds.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The contact id doubles as the row id, so each row's id is tied to its contact, not
            // to its position.
            return this.userIds.get(position);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater layoutInflater= LayoutInflater.from(this.context);
            View itemView=null;
            // A recycled row is reused as is. Every field below is overwritten, so no data from
            // the previous contact remains visible.
            if(view==null){
                itemView=layoutInflater.inflate(R.layout.tonghua_user_picker_item,null);
            }else{
                itemView=view;
            }
            // Unboxing a null entry in the list would throw NullPointerException here, before the
            // lookup.
            long userId=this.userIds.get(position);
            Lianxiren lianxiren=null;
            // If the lookup throws, it is logged and lianxiren stays null. The name and avatar are
            // then cleared, and the call button's tag is null.
            try{
                lianxiren=userDao.getByLianxirenId(userId);
            }catch(Exception e){
                Log.e(TAG,e.getMessage(),e);
            }
            if(lianxiren!=null){
                TextView textNickname=(TextView)itemView.findViewById(R.id.tv_nickname);
                textNickname.setText(lianxiren.getLianxirenName());

                String avatarPath= lianxiren.getAvatarThumbnailPath();
                ImageView imageView=(ImageView)itemView.findViewById(R.id.iv_avatar);
                // decodeFile returns null when the file is missing or cannot be decoded, which
                // leaves the avatar empty.
                Bitmap bitmap= BitmapFactory.decodeFile(avatarPath);
                imageView.setImageBitmap(bitmap);
            }else{
                ((TextView)itemView.findViewById(R.id.tv_nickname)).setText("");
                ((ImageView)itemView.findViewById(R.id.iv_avatar)).setImageBitmap(null);
            }

            //按钮事件绑定
            TextView callView=(TextView)itemView.findViewById(R.id.tv_call);
            // The listener and tag are set again on every getView, because a recycled view may
            // hold a different contact.
            callView.setOnClickListener(this.callListenter);
            callView.setTag(lianxiren);
            return itemView;
        }

        /**
         * A single listener is shared by all rows. A row is identified only through the tag on the
         * clicked view.
         */
        View.OnClickListener callListenter=new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        };
    }
}
