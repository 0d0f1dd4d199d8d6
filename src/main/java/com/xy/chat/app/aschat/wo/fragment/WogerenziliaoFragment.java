/*
 * Shows the signed-in user's "me" tab and runs the actions it offers: editing the profile,
 * changing the avatar, viewing the balance and its records, inviting a contact by SMS, clearing
 * chat history, logging out and cancelling the account. Profile data arrives over EventBus: a sync
 * event fetches user info on a background thread, updates the local contact row, and always ends
 * by posting a reload event that refills the views on the main thread. The avatar change goes from
 * the pick-or-shoot dialog through a square UCrop crop, then an OSS upload, then a profile update.
 * Request codes keep activity results apart from permission results.
 */
package com.xy.chat.app.aschat.wo.fragment;

import com.xy.chat.app.aschat.config.GatewayConfig;
import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.PermissionChecker;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.event.OnLogoutEvent;
import com.xy.chat.app.aschat.event.RegisterYYDTokenEvent;
import com.xy.chat.app.aschat.fragment.AbstractTabFragment;
import com.xy.chat.app.aschat.fragment.LogoutDialogFragment;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.dao.LianxirenDao;
import com.xy.chat.app.aschat.lianxiren.event.DownloadAvatarCompleteEvent;
import com.xy.chat.app.aschat.lianxiren.viewmodel.LianxirenViewModel;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.manager.PjsipManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.FileEntity;
import com.xy.chat.app.aschat.util.FileUtils;
import com.xy.chat.app.aschat.util.ImageUtil;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.PermissionUtils;
import com.xy.chat.app.aschat.util.TipsListener;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.wo.evenBus.BalanceReloadEvent;
import com.xy.chat.app.aschat.wo.evenBus.CloseUserSearchEvent;
import com.xy.chat.app.aschat.wo.evenBus.SelfInfoReloadEvent;
import com.xy.chat.app.aschat.wo.evenBus.SyncSelfInfoEvent;
import com.xy.chat.app.aschat.xiaoxi.dao.MessageDao;
import com.xy.chat.app.aschat.xiaoxi.eventBus.LoadChatRecordEvent;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * The tab fragment for the current user. It must stay registered on EventBus from onCreate to
 * onDestroy, because its profile, balance and avatar views are filled only by the events handled
 * below.
 */
public class WogerenziliaoFragment extends AbstractTabFragment {

    private static final String TAG = WogerenziliaoFragment.class.getSimpleName();

    private View view;
    private ImageView head;
    private TextView phone;
    private TextView zp_id;
    private TextView yue;
    private LinearLayout updatePwd;
    private LinearLayout layoutYue;
    private LinearLayout chongzhijilu;// 充值记录
    private LinearLayout invite;
    private LinearLayout version;
    private LinearLayout qrCode;
    private Button esc;
    private View viewClearRecords;
    private View officialRechange;
    private View exceptionReport;
    private LinearLayout manualLayout;
    private LinearLayout wo_change_phone_ln;
    private LinearLayout destroyAccountLayout;
    private long currentUserId;
    /**
     * Taken from the Manager singleton when the fragment is constructed, and used for every read
     * and update of the user's own contact row.
     */
    private LianxirenDao dao = Manager.getInstance().getLianxirenDao();
    /**
     * The cached contact row for the current user. reload sets it on the main thread, and
     * synSelfInfo may set it on the background thread.
     */
    private Lianxiren lianxiren;
    private LinearLayout wo_nickName_ln;
    private LinearLayout layout_blackList;
    private LinearLayout layout_addMode;
    private LinearLayout layout_shoucang;
    private String nickname;
    /**
     * A per-user crop destination; for user id 42 it ends in "42_avatar.jpg" inside the avatar
     * storage directory. The same path is read back to refresh the head image after an upload
     * succeeds.
     */
    private String avatarStoragePath;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration has to happen here, before onCreateView posts SyncSelfInfoEvent, or
        // synSelfInfoTask would miss that first sync.
        EventBus.getDefault().register(this);
        currentUserId = MySharedPreferences.getUserId(getActivity());
        avatarStoragePath = FileUtils.getAvatarStoragePath(getActivity()) + File.separator + currentUserId + "_avatar.jpg";

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout parameters are not applied
        // against the container.
        view = inflater.inflate(R.layout.wo_main, null);
        initView();
        events();
        // The views are not filled here. This event runs synSelfInfo in the background, whose
        // finally block posts SelfInfoReloadEvent, and that in turn calls reload on the main
        // thread.
        EventBus.getDefault().post(new SyncSelfInfoEvent());

        return view;
    }


    /**
     * Only looks up views. The listeners are attached separately by events(), which onCreateView
     * calls right after this, so this must run first.
     */
    private void initView() {
        this.head = (ImageView) view.findViewById(R.id.wo_touxiang);
        this.phone = (TextView) view.findViewById(R.id.wo_phone);
        this.zp_id = (TextView) view.findViewById(R.id.zp_id);
        this.layoutYue = view.findViewById(R.id.layoutYue);
        this.yue = view.findViewById(R.id.yue);
        this.updatePwd = (LinearLayout) view.findViewById(R.id.wo_update_pwd_ln);
        this.chongzhijilu = (LinearLayout) view.findViewById(R.id.wo_chongzhijilu);
        this.version = (LinearLayout) view.findViewById(R.id.wo_version_ln);
        this.esc = (Button) view.findViewById(R.id.wo_esc);
        this.qrCode = (LinearLayout) view.findViewById(R.id.QRcode_btn);
        this.invite = (LinearLayout) view.findViewById(R.id.inviteuser);
        this.viewClearRecords = view.findViewById(R.id.wo_clean_ln);
        this.exceptionReport = view.findViewById(R.id.exceptionReport);
        this.manualLayout = view.findViewById(R.id.manualLayout);
        this.officialRechange = view.findViewById(R.id.officialRechange);
        this.wo_nickName_ln = (LinearLayout) view.findViewById(R.id.wo_nickName_ln);
        this.wo_change_phone_ln = (LinearLayout) view.findViewById(R.id.wo_change_phone_ln);
        this.layout_blackList = (LinearLayout) view.findViewById(R.id.layout_blackList);
        this.layout_addMode = (LinearLayout) view.findViewById(R.id.layout_addMode);
        this.layout_shoucang = (LinearLayout) view.findViewById(R.id.layout_shoucang);
        this.destroyAccountLayout = (LinearLayout) view.findViewById(R.id.destroyAccountLayout);
    }

    /**
     * Refills the account id, the masked phone and the avatar from the local database. It stops
     * silently when no row exists yet for currentUserId.
     */
    private void reload() {
        try {
            lianxiren = dao.getByLianxirenId(currentUserId);
            if (lianxiren == null) {
                return;
            }
            zp_id.setText("帐号: " + lianxiren.getUniqueIdentifier());
            nickname = lianxiren.getLianxirenName();
            // For an 11-character value such as 13812345678, the next line keeps characters 0 to 2
            // and the last four, giving 138****5678. A phone shorter than eight characters, or a
            // null phone, throws here; the catch below only logs it, and the avatar is then left
            // unrendered.
            String tel = lianxiren.getPhone();
            // The phone carries its country code ("+86138..."): the four digits before the last four are hidden.
            tel = tel.substring(0, tel.length() - 8) + "****" + tel.substring(tel.length() - 4);
            phone.setText(tel);
            LianxirenViewModel lianxirenViewModel = LianxirenViewModel.getInstance(getActivity());
            lianxirenViewModel.renderAvatarView(lianxiren, head);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Fetches the balance asynchronously and is run only by BalanceReloadEvent. No failure
     * callback is passed, so on an error the balance text keeps its old value.
     */
    private void getYue() {

        String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());
        String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/payment/get";
        RestClient.getInstance().postAsyn(url, null, token,
                new CallbackSuccess() {
                    @Override
                    public void callback(JSONObject jsonObject) throws Exception {
                        // The balance is the bare number in "data".
                        final double amount = jsonObject.getDouble("data");
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Concatenating a double prints its Java form, so 10 shows as
                                // "10.0" and 12.5 as "12.5".
                                yue.setText(amount + "");
                            }
                        });
                    }
                }, null);
    }

    /**
     * Runs on the EventBus background thread, which is why it uses the blocking
     * postAndReturnJSONObject. It stores the server tokens and the search flag on every successful
     * call. It rewrites the local contact row only when the server version differs, for example
     * local 3 against server 4.
     */
    private void synSelfInfo() {
        try {
            String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/getUserInfo";
            RestClient restClient = RestClient.getInstance();
            String token = MySharedPreferences.getToken(getActivity());
            JSONObject responseObj = restClient.postAndReturnJSONObject(url, null, token);
            JSONObject obj = responseObj.getJSONObject("data");
            // This token is saved under "yydToken" before RegisterYYDTokenEvent is posted in the
            // finally block, so the token is in preferences by the time that event goes out.
            String y = obj.getString("token");
            MySharedPreferences.setValue(getActivity(), "yydToken", y);
            // uploadAvatar later reads this ossToken to authorise the OSS upload, so the upload
            // depends on this sync having run at least once.
            String ossToken = obj.getString("ossToken");
            MySharedPreferences.setValue(getActivity(), "ossToken", ossToken);
            // The value is later passed to SearchModeFragment. CloseUserSearchEvent can override
            // it afterwards.
            closeUserSearch = obj.getBoolean("closeUserSearch");
            int version = obj.getInt("version");
            // Falls back to the database when reload has not run yet. With no local row at all,
            // nothing is written.
            if (lianxiren == null) {
                lianxiren = dao.getByLianxirenId(currentUserId);
            }
            if (lianxiren == null) {
                return;
            }
            // An equal version means the local copy is current, so the field copy and the
            // dao.update below are skipped.
            if (lianxiren.getVersion() == version) {
                return;
            }

            String avatarStorage = null;
            if (!obj.isNull("avatarThumbnail")) {
                avatarStorage = obj.getString("avatarThumbnail");
            }
            String uniqueIdentifier = null;
            if (!obj.isNull("uniqueIdentifier")) {
                uniqueIdentifier = obj.getString("uniqueIdentifier");
            }
            // Null "avatarThumbnail" and "uniqueIdentifier" in the JSON are stored as null rather
            // than as the string "null". A missing "phone" or "nickname" throws, and the row is
            // then left unchanged.
            lianxiren.setAvatarThumbnail(avatarStorage);
            lianxiren.setUniqueIdentifier(uniqueIdentifier);
            lianxiren.setPhone(obj.getString("phone"));
            lianxiren.setLianxirenName(obj.getString("nickname"));
            lianxiren.setVersion(version);
            dao.update(lianxiren);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            // Both events are posted even after an exception or an early return, so the views
            // always reload from whatever the database now holds.
            EventBus.getDefault().post(new SelfInfoReloadEvent());
            EventBus.getDefault().post(new RegisterYYDTokenEvent());
        }
    }

    /**
     * Holds the contact-picker result while the READ_CONTACTS permission is being requested, so
     * onRequestPermissionsResult can finish the pick.
     */
    private Intent mIntent;
    /**
     * The invite text used as the SMS body. It is set on the UI thread by the last successful
     * invite request and stays null until one returns.
     */
    private String datas;

    /**
     * 设置控件事件
     */
    private void events() {
        // Reads the nickname straight from the database each time, so the dialog gets the current
        // name even if reload has not run. It falls back to "" when the row is missing.
        this.wo_nickName_ln.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    long userId = MySharedPreferences.getUserId(getContext());
                    Lianxiren lianxiren = Manager.getInstance().getLianxirenDao().getByLianxirenId(userId);
                    String nickName = "";
                    if (lianxiren != null) {
                        nickName = lianxiren.getLianxirenName();
                    }
                    NickNameFragment nickNameFragment = new NickNameFragment();
                    Bundle args = new Bundle();
                    args.putString("nickName", nickName);
                    nickNameFragment.setArguments(args);
                    nickNameFragment.show(ApplicationContext.getCurrentActivity().getFragmentManager(), NickNameFragment.class.getSimpleName());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        this.updatePwd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new UpdatePwdFragment().show(ApplicationContext.getCurrentActivity().getFragmentManager(), "updatePwdFragment");
            }
        });
        this.wo_change_phone_ln.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new ChangePhoneFragment().show(ApplicationContext.getCurrentActivity().getFragmentManager(), ChangePhoneFragment.class.getSimpleName());
            }
        });
        this.chongzhijilu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new RechargeYueRecordFragment().show(ApplicationContext.getCurrentActivity().getFragmentManager(), RechargeYueRecordFragment.class.getSimpleName());
            }
        });
        this.invite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The contact picker is started at once while the invite text is fetched in
                // parallel. Which one finishes first depends on how fast the user picks a contact.
                selectConnection();
                //获取token值
                String token = MySharedPreferences.getToken(ApplicationContext.getCurrentActivity());
                String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/userinfo/getInviteFriendsMsg";
                RestClient.getInstance().postAsyn(url, null, token,
                        new CallbackSuccess() {
                            @Override
                            public void callback(JSONObject jsonObject) throws Exception {
                                // "data" is kept as whatever JSON value it holds and later
                                // converted with toString for the SMS body.
                                final Object data = jsonObject.get("data");
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        datas = data.toString();
                                    }
                                });
                            }
                        },
                        new CallbackFail() {
                            @Override
                            public void callback(Exception e) {
                                // 获取数据失败执行错误回调函数
                                final Activity activity = getActivity();
                                if (activity == null) {
                                    return;
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TipsUtils.showToast(activity, "获取邀请信息失败", Toast.LENGTH_SHORT);
                                    }
                                });
                            }
                        }
                );
            }
        });
        this.qrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MyQRCodeFragment().show(ApplicationContext.getCurrentActivity().getFragmentManager(), "MyQRCodeFragment");
            }
        });
        this.head.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showBottomDialog();
            }
        });
        this.version.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new VersionFragment().show(getActivity().getFragmentManager(), "versionFragment");
            }
        });

        this.esc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogoutDialogFragment dialog = new LogoutDialogFragment(getActivity());
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }
        });
        this.viewClearRecords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first argument is passed as true and no title is given. Both outcomes,
                // confirm and cancel, call TipsUtils.destroy first to close the prompt.
                TipsUtils.tips(true, null, null, null, "你确定要清除聊天记录吗？", new TipsListener() {
                    @Override
                    public void define() {
                        TipsUtils.destroy();
                        MessageDao messageDao = Manager.getInstance().getMessageDao();
                        try {
                            // On a SQLException the method returns before LoadChatRecordEvent, so
                            // chat screens reload only after the records were really cleared.
                            messageDao.clearRecords();
                        } catch (SQLException e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), "清理失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        EventBus.getDefault().post(new LoadChatRecordEvent());
                        Toast.makeText(getContext(), "清理成功", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void cancel() {
                        TipsUtils.destroy();
                    }
                });
            }
        });
        this.exceptionReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ExceptionListFragment().show(ApplicationContext.getCurrentActivity().getFragmentManager(), ExceptionListFragment.class.getSimpleName());
            }
        });

        // Balance records go through the shared listener below, because it may need READ_CONTACTS
        // first.
        layoutYue.setOnClickListener(toBalanceChangeRecordListener);

        this.manualLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ManualFragment().show(ApplicationContext.getCurrentActivity().getFragmentManager(), ManualFragment.class.getSimpleName());
            }
        });
        this.officialRechange.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse("http://www.kelo.example/appRecharge");
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                    }
                }
        );
        this.layout_blackList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BlackListFragment().show(getActivity().getFragmentManager(), BlackListFragment.class.getSimpleName());
            }
        });
        this.layout_addMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchModeFragment fragment = new SearchModeFragment();
                Bundle arguments = new Bundle();
                // Passes the last known flag, taken from the sync or from CloseUserSearchEvent. It
                // is false until one of them has set it.
                arguments.putBoolean("closeUserSearch", closeUserSearch);
                fragment.setArguments(arguments);
                fragment.show(getActivity().getFragmentManager(), SearchModeFragment.class.getSimpleName());
            }
        });
        this.layout_shoucang.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShoucangFragment fragment = new ShoucangFragment();
                        fragment.show(getActivity().getFragmentManager(), ShoucangFragment.class.getSimpleName());
                    }
                }
        );
        this.destroyAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TipsUtils.tips(true, "警告", null, null, "注销后该账号及手机号将不可在Kelo中再使用及再次注册！确定注销？", new TipsListener() {
                    @Override
                    public void define() {
                        // The account-cancel request is sent only after the user confirms the
                        // warning. No failure callback is given, so on an error the prompt stays
                        // open.
                        String token = MySharedPreferences.getToken(WogerenziliaoFragment.this.getContext());
                        String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/cancel";
                        RestClient.getInstance().postAsyn(url, null, token,
                                new CallbackSuccess() {
                                    @Override
                                    public void callback(JSONObject jsonObject) throws Exception {
                                        // 获取数据成功执行成功回调函数
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                TipsUtils.destroy();
                                                try {
                                                    // Releasing the SIP account can fail without
                                                    // stopping the logout; the error is only logged so
                                                    // that OnLogoutEvent is still posted.
                                                    PjsipManager.getInstance().releaseAccount();
                                                } catch (Exception e) {
                                                    Log.e(TAG, e.getMessage());
                                                }
                                                EventBus.getDefault().post(new OnLogoutEvent());
                                            }
                                        });
                                    }
                                },
                                null
                        );
                    }

                    @Override
                    public void cancel() {
                        TipsUtils.destroy();
                    }
                });
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission request codes are separate from the activity-result codes, so 1 and 2 here do
        // not clash with the gallery and camera results. An empty grantResults, as when a request
        // is interrupted, counts as a denial.
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            // 判断带没带上权限
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                TipsUtils.showToast(getActivity(), "你拒绝了应用对读取联系人的权限！", Toast.LENGTH_LONG);
                return;
            }
            // Finishes the contact pick that was on hold in mIntent.
            getContacts(mIntent);
        } else if (requestCode == balanceChangeRecord_read_contacts) {
            // 判断带没带上权限
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                TipsUtils.showToast(getActivity(), "你拒绝了应用对读取联系人的权限,通话扣费记录将无法显示系统联系人名称！", Toast.LENGTH_LONG);
                return;
            }

            // The balance record dialog opens only after the grant. On a denial only the toast is
            // shown.
            toBalanceChangeRecord();
        }
    }

    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 2;
    private static final int balanceChangeRecord_read_contacts = 1;

    /**
     * The chosen contact comes back in onActivityResult under PICK_CONTACT.
     */
    private void selectConnection() {
        // 指定动作
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, PICK_CONTACT);
    }

    private static final int PICK_CONTACT = 4;


    /**
     * A field rather than an anonymous listener, so that onRequestPermissionsResult and this click
     * share one entry point through toBalanceChangeRecord.
     */
    View.OnClickListener toBalanceChangeRecordListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Unlike the contact-pick path, this check does not test the SDK level and relies on
            // ContextCompat for older versions.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, balanceChangeRecord_read_contacts);
            } else {
                toBalanceChangeRecord();
            }
        }

    };

    private void toBalanceChangeRecord() {
        new BalanceChangeRecordFragment().show(getActivity().getFragmentManager(), BalanceChangeRecordFragment.class.getSimpleName());
    }

    /**
     * Turns a picked contact into a prefilled SMS compose screen carrying the invite text. It does
     * nothing when the result intent or its data URI is null, as after a cancelled pick.
     */
    private void getContacts(Intent data) {
        if (data == null)
            return;
        if (data.getData() == null)
            return;
        // 获得uri
        Uri contactsData = data.getData();
        // 获得cursor
        Cursor cursor = getActivity().getContentResolver().query(contactsData, null, null, null, null);
        // cursor.moveToFirst(); 方法用于将游标移动到结果集的第一行
        if (cursor.moveToFirst()) {
            //获取联系人姓名
            String contact = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            // HAS_PHONE_NUMBER is read as text. Only a value equal to "1", ignoring case, leads on
            // to the phone lookup below.
            String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            //当且仅当值为1时，才开始查询电话号码

            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            // The ternary turns the "1" test into "true" or "false", so parseBoolean yields
            // exactly that test's result.
            if (Boolean.parseBoolean(hasPhone.equalsIgnoreCase("1") ? "true" : "false")) {
                // 查询电话号码的CONTENT_URI
                Cursor phonesCursor = getActivity().getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[]{contactId}, null);
                String mobile = "";
                // Every number of the contact is visited and the last one wins, so a contact with
                // two numbers gets the SMS sent to the second.
                while (phonesCursor.moveToNext()) {
                    //姓名对应的电话号码，取最后一个
                    mobile = phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                }
                Uri uris = Uri.parse("smsto:" + mobile);
                Intent intent = new Intent(Intent.ACTION_SENDTO, uris);
                // The body is the invite text cached in datas; a null value adds no body text.
                intent.putExtra("sms_body", datas);

                startActivity(intent);
                phonesCursor.close();
            }
        }
        // 关闭游标
        cursor.close();
    }

    /**
     * The camera output path, set before the camera starts. The camera result may replace it with
     * the rotated image's path.
     */
    private String pictureName = null;

    /**
     * 开启底部Dialog选择图片
     */
    private void showBottomDialog() {
        // Built on the current activity rather than this fragment's activity, and pinned to the
        // bottom at full width by the window settings below.
        final Dialog bottomDialog = new Dialog(ApplicationContext.getCurrentActivity(), R.style.edit_AlertDialog_style);
        View contentView = View
                .inflate(ApplicationContext.getCurrentActivity(), R.layout.dialog_custom_layout, null);
        bottomDialog.setContentView(contentView);
        Window window = bottomDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomDialog.show();

        contentView.findViewById(R.id.tv_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 检查开启权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // When the permission helper returns false, the dialog stays open and nothing
                    // is launched, so the user can tap again.
                    boolean b = PermissionUtils.permissionCamera();
                    if (!b) {
                        return;
                    }
                }
                // The dialog is dismissed only after the intent is started, and only when the
                // permission check passed or the SDK is below M.
                getPicFromCamera();
                bottomDialog.dismiss();
            }
        });
        contentView.findViewById(R.id.tv_take_pic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 检查操作相册权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean b = PermissionUtils.permissionAlbum();
                    if (!b) {
                        return;
                    }
                }
                getPicFromLocal();
                bottomDialog.dismiss();
            }
        });
        contentView.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomDialog.dismiss();
            }
        });
    }

    /**
     * 从相册获取
     */
    private void getPicFromLocal() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // Request code 1 here marks a gallery result in onActivityResult.
        startActivityForResult(intent, 1);
    }

    /**
     * 从相机获取
     */
    private void getPicFromCamera() {
        //获取系统版本
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        // A fresh path for each shot. The camera writes the photo there, and onActivityResult
        // reads it back from this field.
        pictureName = FileUtils.generateImgePath();
        // 激活相机
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(pictureName);
        Uri imageUri = null;
        if (currentapiVersion <= 23) {
            imageUri = Uri.fromFile(file);
        } else {
            imageUri = FileProvider.getUriForFile(getActivity(), "link.android.file.provider", file);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        // Request code 2 marks a camera result in onActivityResult.
        startActivityForResult(intent, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 1 and 2 are the gallery and camera requests started above. PICK_CONTACT is 4, and
        // UCrop.REQUEST_CROP carries the crop result.
        switch (requestCode) {
            case PICK_CONTACT:
                // Saved before any permission prompt, because the result intent is otherwise lost
                // once this method returns.
                mIntent = data;
                //判断是否有联系人权限
                //申请权限
                int currentapiVersion = Build.VERSION.SDK_INT;
                // Below Android M the permission was granted at install, so the contacts are read
                // at once.
                if (currentapiVersion >= Build.VERSION_CODES.M && PermissionChecker.checkSelfPermission(ApplicationContext.getCurrentActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS);
                } else {
                    getContacts(data);
                }
                break;
            //相册中选图回调
            case 1:
                // A cancelled gallery pick returns null data and simply stops here. The result
                // code itself is not checked.
                if (data != null) {
                    Uri uri = data.getData();
                    uCropPicture(uri);
                }
                break;
            //相机拍照回调
            case 2:
                // Only a cancel is rejected. Any other result goes on to rotate the file at
                // pictureName.
                if (resultCode == Activity.RESULT_CANCELED)
                    return;
                //旋转图片
                pictureName = ImageUtil.rotate(pictureName);
                // The rotated file is passed to UCrop as a file URI. This stays inside the app, so
                // no FileProvider is needed.
                Uri uri = Uri.fromFile(new File(pictureName));
                uCropPicture(uri);
                break;
            //uCrop裁剪返回后的操作
            case UCrop.REQUEST_CROP:
                if (data != null) {
                    // getOutput gives the destination set in uCropPicture, that is
                    // avatarStoragePath, whose path is then uploaded.
                    Uri resultUri = UCrop.getOutput(data);
                    if (resultUri != null) {
                        uploadAvatar(resultUri.getPath());
                    }
                }
                // The crop result is also handed on to the superclass after the upload starts.
                super.onActivityResult(requestCode, resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Crops into avatarStoragePath and overwrites any previous avatar file for this user. The
     * result returns to this fragment as UCrop.REQUEST_CROP.
     */
    private void uCropPicture(Uri data) {
        Uri destinationUri = Uri.fromFile(new File(avatarStoragePath));
        UCrop uCrop = UCrop.of(data, destinationUri);
        UCrop.Options options = new UCrop.Options();
        options.setAllowedGestures(
                UCropActivity.SCALE,
                UCropActivity.ROTATE,
                UCropActivity.ALL
        );
        //设置可拖动自由裁剪框
        options.setFreeStyleCropEnabled(true);
        int color = ActivityCompat.getColor(getActivity(), R.color.greyBackground);
        options.setToolbarColor(color);
        options.setStatusBarColor(color);
        uCrop = uCrop.withOptions(options);
        // 300 by 300 sets a 1:1 ratio, while the free-style crop enabled above still lets the
        // frame be dragged.
        uCrop.withAspectRatio(300, 300).start(getActivity(), this);
    }

    /**
     * Runs on the main thread because reload touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on1(SelfInfoReloadEvent event) {
        reload();
    }

    /**
     * The only path that loads the balance; this fragment never calls getYue by itself.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void balanceReload(BalanceReloadEvent event) {
        getYue();
    }

    /**
     * BACKGROUND mode keeps the blocking network call in synSelfInfo off the main thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void synSelfInfoTask(SyncSelfInfoEvent event) {
        synSelfInfo();
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy so that no further events reach a fragment whose
        // activity is gone.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * 上传
     *
     * @param uploadAvatarPath
     */
    private void uploadAvatar(String uploadAvatarPath) {
        // A blank path shows no loading dialog and starts no thread. Once the dialog is shown,
        // each branch handled here or in updateAvatar ends by closing it.
        if (!StringUtils.isBlank(uploadAvatarPath)) {
            TipsUtils.dialogLoadingShow(getActivity(), "头像上传中...", false);
            // The OSS upload is blocking, so it runs on its own thread. updateAvatar is then
            // called on that same thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileEntity fileEntity = new FileEntity();
                    fileEntity.setFileName(FileUtils.randomFilesName(uploadAvatarPath));
                    File file = new File(uploadAvatarPath);
                    fileEntity.setFile(file);
                    // The ossToken stored by synSelfInfo. When no sync has succeeded yet, whatever
                    // getValue returns for a missing key is sent.
                    String token = MySharedPreferences.getValue(getActivity(), "ossToken");
                    try {
                        // The response string is taken as the avatar URL and passed as is to the
                        // profile update.
                        String avatarUrl = RestClient.getInstance().postAndReturnString(GatewayConfig.OssUrl + "/api/v1/oss/putObject", null, token, fileEntity);
                        updateAvatar(avatarUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TipsUtils.dialogLoadingClose();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Sends the new avatar URL together with the current nickname, read from the database. It
     * updates the local row and refreshes the head image only after the server accepts the change.
     */
    private void updateAvatar(final String avatarUrl) {
        try {
            String token = MySharedPreferences.getToken(getActivity());
            // A new dao instance is created here instead of the shared dao field.
            final LianxirenDao lianxirenDao = new LianxirenDao();
            String url = GatewayManager.getInstance().getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API) + "/api/v1/user/updateSelfInfo";

            final long userId = MySharedPreferences.getUserId(getActivity());
            // A missing local row makes this throw; the outer catch then closes the loading dialog
            // and shows the failure toast.
            final String nickName = lianxirenDao.getByLianxirenId(userId).getLianxirenName();
            Map<String, Object> params = new HashMap<>();
            params.put("avatar", avatarUrl);
            params.put("nickname", nickName);
            RestClient.getInstance().postAsyn(url, params, token, new CallbackSuccess() {
                @Override
                public void callback(JSONObject jsonObject) throws Exception {
                    // The local row changes only after the server succeeds. A failure leaves the
                    // old avatar URL in the database.
                    lianxirenDao.updateAvatar(userId, avatarUrl, -1);
                    // 更新ui
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TipsUtils.dialogLoadingClose();
                            // The avatar file path stays the same, so the URI is cleared first.
                            // ImageView skips setImageURI when it gets a URI equal to the current
                            // one, and this forces the new crop to be decoded.
                            head.setImageURI(null);
                            head.setImageURI(Uri.fromFile(new File(avatarStoragePath)));
                        }
                    });
                }
            }, new CallbackFail() {
                @Override
                public void callback(Exception e) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TipsUtils.dialogLoadingClose();
                            TipsUtils.showToast(getActivity(), e.getMessage(), Toast.LENGTH_SHORT);
                        }
                    });
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TipsUtils.dialogLoadingClose();
                    TipsUtils.showToast(getActivity(), "头像更新失败", Toast.LENGTH_SHORT);
                }
            });
        }
    }

    /**
     * Applies an avatar that was downloaded elsewhere, using the path carried in the event. Events
     * for other contacts are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void downloadAvatarCompleteEvent(DownloadAvatarCompleteEvent event) {
        long lianxirenId = event.lianxirenId;
        String avatarStoragePath = event.avatarStoragePath;
        if (lianxirenId == currentUserId) {
            head.setImageURI(Uri.fromFile(new File(avatarStoragePath)));
        }
    }

    /**
     * Search mode flag. It is written by synSelfInfo on the background thread and by
     * CloseUserSearchEvent on the main thread, and read when SearchModeFragment opens.
     */
    private boolean closeUserSearch;

    /**
     * Keeps the flag in line when the search setting is changed elsewhere, so reopening
     * SearchModeFragment shows the new value without a resync.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void closeUserSearchEvent(CloseUserSearchEvent event) {
        closeUserSearch = event.closeUserSearch;
    }

    @Override
    protected int getIconSelected() {
        return R.drawable.tabbar_icon_my_pressed;
    }

    @Override
    protected int getIconUnselected() {
        return R.drawable.tabbar_icon_my_default;
    }

    @Override
    protected String getTitle() {
        return "我";
    }
}
