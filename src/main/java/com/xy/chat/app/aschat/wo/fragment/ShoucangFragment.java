/*
 * Shows the user's saved items in a scrolling list filtered by content type, and opens a detail
 * dialog for a tapped item. onCreateView inflates the layout, registers with the default EventBus,
 * builds the ShoucangAdapter around the refresh layout and asks it for the first page of all
 * types. The type field is the state shared by the tab clicks, load-more and the delete event:
 * each tab rewrites it and reloads page one, and load-more asks the adapter for the next page of
 * whatever type is current. The EventBus registration made here is released in onDestroy.
 */
package com.xy.chat.app.aschat.wo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.wo.adapter.ShoucangAdapter;
import com.xy.chat.app.aschat.wo.evenBus.ShoucangDeleteEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class ShoucangFragment extends MatchParentDialogFragment {

    private View view;

    private RefreshLayout refreshLayout;
    private ListView listView;

    private ShoucangAdapter adapter;
    private int type; // -1:all 1:文字 2:语音 3:图片 21:视频 22 文件

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class's result is ignored; only the layout inflated below is returned as this
        // dialog's view.
        super.onCreateView(inflater, container, savedInstanceState);

        this.view = inflater.inflate(R.layout.wo_shoucang, container, false);

        // Paired with the unregister in onDestroy; shoucangDeleteEvent is only delivered while
        // this registration is active.
        EventBus.getDefault().register(this);

        refreshLayout = (RefreshLayout) view.findViewById(R.id.refreshLayout);
        listView = (ListView) view.findViewById(R.id.listview_shoucang);

        initAdapter();
        events();

        return this.view;
    }

    private void initAdapter() {
        // The adapter gets the refresh layout as well as the activity, and it does the actual
        // fetching for firstPage and nextPage.
        this.adapter = new ShoucangAdapter(getActivity(), refreshLayout);
        this.listView.setAdapter(adapter);

        // Set before loadData because firstPage reads the filter from this field.
        this.type = -1;
        loadData();
    }

    private void loadData() {
        // Every reload starts again from page one with the current filter, so tab switches and
        // deletes never append to the old list.
        this.adapter.firstPage(this.type);
    }

    private void events() {
        view.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ShoucangFragment.this.dismiss();
            }
        });
        view.findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ShoucangFragment.this.dismiss();
            }
        });

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Pull-to-refresh only closes the refresh indicator after a 2000 ms delay; no data
                // is fetched here.
                refreshLayout.finishRefresh(2000);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Reads the field at the time of the swipe, so paging continues within the tab
                // that is currently selected.
                adapter.nextPage(type);
            }
        });

        TextView textView_all = view.findViewById(R.id.textView_all);
        textView_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView textView = (TextView) v;
                // Resets every tab in the row to the normal colour first, so only the tab tapped
                // here ends up blue.
                textColor(textView);

                textView.setTextColor(ShoucangFragment.this.getActivity().getResources().getColor(R.color.blueText));
                // Each tab follows the same steps with its own code, e.g. tapping video sets 21
                // and reloads page one of videos only.
                ShoucangFragment.this.type = -1;

                ShoucangFragment.this.loadData();
            }
        });
        TextView textView_text = view.findViewById(R.id.textView_text);
        textView_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView textView = (TextView) v;
                textColor(textView);

                textView.setTextColor(ShoucangFragment.this.getActivity().getResources().getColor(R.color.blueText));
                ShoucangFragment.this.type = 1;

                ShoucangFragment.this.loadData();
            }
        });
        TextView textView_voice = view.findViewById(R.id.textView_voice);
        textView_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView textView = (TextView) v;
                textColor(textView);

                textView.setTextColor(ShoucangFragment.this.getActivity().getResources().getColor(R.color.blueText));
                ShoucangFragment.this.type = 2;

                ShoucangFragment.this.loadData();
            }
        });
        TextView textView_picture = view.findViewById(R.id.textView_picture);
        textView_picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView textView = (TextView) v;
                textColor(textView);

                textView.setTextColor(ShoucangFragment.this.getActivity().getResources().getColor(R.color.blueText));
                ShoucangFragment.this.type = 3;

                ShoucangFragment.this.loadData();
            }
        });
        TextView textView_video = view.findViewById(R.id.textView_video);
        textView_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView textView = (TextView) v;
                textColor(textView);

                textView.setTextColor(ShoucangFragment.this.getActivity().getResources().getColor(R.color.blueText));
                ShoucangFragment.this.type = 21;

                ShoucangFragment.this.loadData();
            }
        });
        TextView textView_file = view.findViewById(R.id.textView_file);
        textView_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView textView = (TextView) v;
                textColor(textView);

                textView.setTextColor(ShoucangFragment.this.getActivity().getResources().getColor(R.color.blueText));
                ShoucangFragment.this.type = 22;

                ShoucangFragment.this.loadData();
            }
        });

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The adapter's items are org.json objects; any missing key makes the get
                    // calls below throw JSONException.
                    JSONObject jsonObject = (JSONObject) ShoucangFragment.this.listView.getItemAtPosition(position);

                    ShoucangDetailFragment shoucangDetailFragment = new ShoucangDetailFragment();
                    Bundle bundle = new Bundle();
                    bundle.putLong("id", jsonObject.getLong("id"));
                    bundle.putString("remark", jsonObject.getString("remark"));
                    bundle.putString("createTime", jsonObject.getString("createTime"));
                    bundle.putString("content", jsonObject.getString("content"));
                    bundle.putInt("type", jsonObject.getInt("type"));

                    shoucangDetailFragment.setArguments(bundle);
                    // Uses the platform fragment manager of the hosting activity, with the detail
                    // class name as the transaction tag.
                    shoucangDetailFragment.show(ShoucangFragment.this.getActivity().getFragmentManager(), ShoucangDetailFragment.class.getSimpleName());
                } catch (Exception e) {
                    // On any failure the error is only printed and no detail dialog opens.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Precondition: the tapped tab's parent is a TableRow and every child of that row is a
     * TextView, otherwise the casts throw ClassCastException.
     */
    private void textColor(TextView selectedTextView) {
        TableRow tableRow = (TableRow) selectedTextView.getParent();
        int count = tableRow.getChildCount();

        for (int i = 0; i < count; i++) {
            TextView textView = (TextView) tableRow.getChildAt(i);
            textView.setTextColor(ShoucangFragment.this.getActivity().getResources().getColor(R.color.basicFontColor));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void shoucangDeleteEvent(ShoucangDeleteEvent shoucangDeleteEvent) {
        loadData();
    }

}
