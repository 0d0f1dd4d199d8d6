/*
 * Tests single me-tab screens in isolation: logIn signs up a fresh user, builds a bare
 * BaseActivity, saves the login to preferences and brings up storage, preferences, the gateway,
 * the database and the DAOs for that user, then adds the user's own contact row. Each test shows
 * one DialogFragment under its class's simple name, works its views and checks both the server,
 * through self, and the local contact row, through own. tearDown stops the gateway, releases the
 * DAOs and clears a static loading dialog so the next test starts clean.
 */
package com.xy.chat.app.aschat.wo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.suke.widget.SwitchButton;
import com.xy.chat.app.aschat.DeviceRows;
import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.activity.BaseActivity;
import com.xy.chat.app.aschat.dao.DatabaseHelperManager;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.lianxiren.dao.Lianxiren;
import com.xy.chat.app.aschat.lianxiren.dao.LianxirenDao;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.manager.SharedPreferencesManager;
import com.xy.chat.app.aschat.manager.StoragePathManager;
import com.xy.chat.app.aschat.register.CountryCodeFragment2;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TipsUtils;
import com.xy.chat.app.aschat.wo.fragment.ChangePhoneFragment;
import com.xy.chat.app.aschat.wo.fragment.ExceptionAnswerFragment;
import com.xy.chat.app.aschat.wo.fragment.ExceptionDownLoadImageFragment;
import com.xy.chat.app.aschat.wo.fragment.ExceptionFeedbackFragment;
import com.xy.chat.app.aschat.wo.fragment.ExceptionHandleFragment;
import com.xy.chat.app.aschat.wo.fragment.ExceptionListFragment;
import com.xy.chat.app.aschat.wo.fragment.ExceptionUploadImageFragment;
import com.xy.chat.app.aschat.wo.fragment.MyQRCodeFragment;
import com.xy.chat.app.aschat.wo.fragment.SearchModeFragment;
import com.xy.chat.app.aschat.wo.fragment.NickNameFragment;
import com.xy.chat.app.aschat.wo.fragment.RechargeYueRecordFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Server;

/** The me tab's screens against the replacement server: profile edits, phone change, billing. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

    private BaseActivity activity;
    private JSONObject me;

    @Before
    public void logIn() throws Exception {
        me = Server.signUp("me" + System.nanoTime() % 1000000000L);
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // The app reads the user id and token from this saved JSON, so it must be stored before
        // any service starts.
        MySharedPreferences.saveLoginInfo("{\"userId\":" + me.getLongValue("userId") + ",\"token\":\"" + me.getString("token") + "\"}", activity);
        StoragePathManager.init(activity);
        SharedPreferencesManager.getInstance().init(activity.getApplicationContext());
        GatewayManager.getInstance().start(activity.getApplicationContext());
        DatabaseHelperManager.init(activity);
        // The DAOs are opened for this user's id only after the database helper exists.
        Manager.getInstance().initDaos(me.getLongValue("userId"));
        JSONObject info = self();
        Lianxiren own = new Lianxiren();
        own.setLianxirenId(me.getLongValue("userId"));
        own.setLianxirenName(info.getString("nickname"));
        own.setPhone(info.getString("phone"));
        own.setUniqueIdentifier(info.getString("uniqueIdentifier"));
        // The user's own contact row mirrors the server's nickname, phone and unique identifier,
        // so profile changes can be checked locally.
        Manager.getInstance().getLianxirenDao().add(java.util.Arrays.asList(own));
    }

    @After
    public void tearDown() throws Exception {
        // Stops the gateway started in logIn and releases the DAOs, so the next test's logIn
        // starts them afresh.
        GatewayManager.getInstance().stop();
        Manager.getInstance().destroy();
        // The loading dialog is kept in a static field; it belongs to this test's activity.
        java.lang.reflect.Field loading = TipsUtils.class.getDeclaredField("dialogLoading");
        loading.setAccessible(true);
        loading.set(null, null);
    }

    @Test
    public void nicknameTakesOneToThirteenCharacters() throws Exception {
        NickNameFragment screen = new NickNameFragment();
        Bundle args = new Bundle();
        // The current nickname is passed under the "nickName" key to prefill the form.
        args.putString("nickName", self().getString("nickname"));
        View view = show(screen, args);
        TextView name = view.findViewById(R.id.wo_updateName_nicheng);

        // Fourteen Chinese characters are refused and thirteen accepted, so the limit counts
        // characters, not bytes.
        name.setText("一二三四五六七八九十一二三四");
        view.findViewById(R.id.wo_upodate_btn).performClick();
        assertEquals("1到13位任意字符", ShadowToast.getTextOfLatestToast());

        name.setText("一二三四五六七八九十一二三");
        view.findViewById(R.id.wo_upodate_btn).performClick();
        waitFor(() -> "一二三四五六七八九十一二三".equals(self().getString("nickname")));
        // The new nickname must reach both the server and the local contact row.
        waitFor(() -> "一二三四五六七八九十一二三".equals(own().getLianxirenName()));
    }

    @Test
    public void phoneMovesToANewNumberWithItsCountryCodeAndSmsCode() throws Exception {
        String oldPhone = self().getString("phone");
        View view = show(new ChangePhoneFragment(), null);
        view.findViewById(R.id.countryCode2).performClick();
        View picker = shown(CountryCodeFragment2.class).getView();
        ListView codes = picker.findViewById(R.id.lv_core_list);
        // Row 1 of the country list is picked, and the test expects it to set "+852".
        codes.performItemClick(codes.getAdapter().getView(1, null, codes), 1, 1);
        idle();
        assertEquals("+852", ((TextView) view.findViewById(R.id.countryCode2)).getText().toString());

        String newNumber = "5" + System.nanoTime() % 10000000L;
        ((TextView) view.findViewById(R.id.old_phone)).setText(oldPhone.substring(3));
        ((TextView) view.findViewById(R.id.new_phone)).setText(newNumber);
        ((TextView) view.findViewById(R.id.password)).setText("secret1");
        view.findViewById(R.id.get_code).performClick();
        // The '+' in the phone is URL-encoded because a raw '+' in a query string reads as a
        // space; the /test endpoint answers the last code sent to that number.
        String sms = "/test/sms?phone=" + URLEncoder.encode("+852" + newNumber, "UTF-8");
        waitFor(() -> Server.ask(sms) != null);

        ((TextView) view.findViewById(R.id.code)).setText("000000".equals(Server.ask(sms)) ? "111111" : "000000");
        view.findViewById(R.id.change_submit).performClick();
        waitFor(() -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(oldPhone, self().getString("phone"));

        ((TextView) view.findViewById(R.id.code)).setText("12345");
        view.findViewById(R.id.change_submit).performClick();
        assertEquals("6位数字验证码", ShadowToast.getTextOfLatestToast());

        ((TextView) view.findViewById(R.id.code)).setText(Server.ask(sms));
        view.findViewById(R.id.change_submit).performClick();
        // With the real code the phone becomes "+852" plus the new number, on the server and in
        // the local contact row.
        waitFor(() -> ("+852" + newNumber).equals(self().getString("phone")));
        waitFor(() -> ("+852" + newNumber).equals(own().getPhone()));
    }

    @Test
    public void rechargeRequestsStayPendingAndTheBalanceUnpaid() throws Exception {
        // The recharge request goes straight to the server; the screen must list it as pending.
        Server.post("/api/v1/user/balance/recharge", me.getString("token"), "amount=100.0");
        View view = show(new RechargeYueRecordFragment(), null);
        ListView list = view.findViewById(R.id.rechargeYueList);
        waitFor(() -> list.getAdapter().getCount() == 1);
        TextView status = list.getAdapter().getView(0, null, list).findViewById(R.id.status);
        assertEquals("待审核", status.getText().toString());
        status.performClick();
        idle();
        // Tapping the pending status leaves the user's payment balance at 0.0.
        assertEquals(0.0, Server.post("/api/v1/user/payment/get", me.getString("token"), "").getDoubleValue("data"), 0);
    }

    @Test
    public void aTicketWithTwoChosenPicturesAndNoLogsFolderIsSentViewedAndAnswered() throws Exception {
        String token = me.getString("token");
        View list = show(new ExceptionListFragment(), null);
        list.findViewById(R.id.workOrderCreate).performClick();
        ExceptionFeedbackFragment feedback = (ExceptionFeedbackFragment) shown(ExceptionFeedbackFragment.class);
        File[] pictures = {new File(activity.getCacheDir(), "screen.jpg"), new File(activity.getCacheDir(), "screen2.jpg")};
        for (File picture : pictures) {
            try (FileOutputStream out = new FileOutputStream(picture)) {
                Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // DeviceRows serves the two cached JPEG paths as media-store image rows, so the picture
        // chooser finds exactly these two.
        DeviceRows.put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media.DATA},
                new Object[] {pictures[0].getPath()}, new Object[] {pictures[1].getPath()});
        View form = feedback.getView();
        form.findViewById(R.id.addImage).performClick();
        View chooser = shown(ExceptionUploadImageFragment.class).getView();
        GridView grid = chooser.findViewById(R.id.gridViewTupianxuanzeqiyouFuxuankuang);
        for (int i = 0; i < 2; i++) {
            grid.getAdapter().getView(i, null, grid).findViewById(R.id.checkBoxPicture).performClick();
        }
        chooser.findViewById(R.id.selectedPicture).performClick();
        idle();
        ((TextView) form.findViewById(R.id.exceptionContent)).setText("收不到消息");
        ((TextView) form.findViewById(R.id.exceptionContact)).setText("13800000000");
        form.findViewById(R.id.exceptionCommit).performClick();
        // The commit button is enabled again once the submission finishes, and only then is the
        // ticket read from the server.
        waitFor(() -> form.findViewById(R.id.exceptionCommit).isEnabled());
        JSONObject ticket = Server.post("/api/v1/user/appexception/list", token, "page=1").getJSONArray("data").getJSONObject(0);
        assertEquals("收不到消息", ticket.getString("subject"));
        feedback.dismiss();

        ListView tickets = list.findViewById(R.id.exceptionList);
        waitFor(() -> tickets.getAdapter().getCount() == 1);
        tickets.getAdapter().getView(0, null, tickets).findViewById(R.id.handleStatus).performClick();
        View talk = shown(ExceptionHandleFragment.class).getView();
        ListView entries = talk.findViewById(R.id.exceptionChatList);
        // The new ticket starts with one entry, whose attachment link opens the downloaded
        // pictures; the second picture view showing means both came back.
        waitFor(() -> entries.getAdapter().getCount() == 1);
        entries.getAdapter().getView(0, null, entries).findViewById(R.id.queryFujian).performClick();
        View files = shown(ExceptionDownLoadImageFragment.class).getView();
        waitFor(() -> files.findViewById(R.id.image2).getVisibility() == View.VISIBLE);

        talk.findViewById(R.id.answer).performClick();
        View answer = shown(ExceptionAnswerFragment.class).getView();
        ((TextView) answer.findViewById(R.id.exceptionContent)).setText("重启后好了");
        answer.findViewById(R.id.exceptionCommit).performClick();
        String entriesForm = "page=1&pageSize=200&subjectId=" + ticket.getLongValue("id");
        // The answer adds a second entry to the ticket, counted on the server with a page size of
        // 200.
        waitFor(() -> Server.post("/api/v1/user/appexception/getlist", token, entriesForm).getJSONArray("data").size() == 2);
    }

    @Test
    public void myQrCodeCarriesMyAccountId() throws Exception {
        View view = show(new MyQRCodeFragment(), null);
        Bitmap qr = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.wo_QR_code)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // ZXing decodes the shown bitmap from its ARGB pixels, and the text must be JSON of type
        // "qrCode" with this user's uniqueIdentifier.
        String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        JSONObject payload = JSONObject.parseObject(text);
        assertEquals("qrCode", payload.getString("type"));
        assertEquals(self().getString("uniqueIdentifier"), payload.getString("uniqueIdentifier"));
        assertEquals(self().getString("nickname"), ((TextView) view.findViewById(R.id.wo_qrcod_name)).getText().toString());
    }

    @Test
    public void closingAccountSearchAsksFirst() throws Exception {
        Bundle args = new Bundle();
        // closeUserSearch=false starts the switch checked, meaning others can find this user by
        // account.
        args.putBoolean("closeUserSearch", false);
        SwitchButton search = show(new SearchModeFragment(), args).findViewById(R.id.btnSwitchUniqueIdentifier);
        assertTrue(search.isChecked());
        search.setChecked(false);
        idle();
        // Cancelling the confirm dialog puts the switch back on and leaves the server setting
        // false.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        idle();
        assertTrue(search.isChecked());
        assertFalse(self().getBooleanValue("closeUserSearch"));

        search.setChecked(false);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.define).performClick();
        // Confirming sets closeUserSearch on the server and shows the closed toast.
        waitFor(() -> self().getBooleanValue("closeUserSearch"));
        waitFor(() -> "已关闭通过账号查找我".equals(ShadowToast.getTextOfLatestToast()));
    }

    private JSONObject self() throws Exception {
        // Fetches fresh user info on each call, so waitFor loops see server changes.
        return Server.post("/api/v1/user/getUserInfo", me.getString("token"), "").getJSONObject("data");
    }

    private Lianxiren own() throws Exception {
        // Reads the user's own contact row straight from the local table through a new DAO.
        return new LianxirenDao().getByLianxirenId(me.getLongValue("userId"));
    }

    private View show(DialogFragment screen, Bundle args) {
        screen.setArguments(args);
        // The tag is the class's simple name, the same key shown uses; the idle runs the show so
        // getView is not null.
        screen.show(activity.getFragmentManager(), screen.getClass().getSimpleName());
        idle();
        return screen.getView();
    }

    private DialogFragment shown(Class<? extends DialogFragment> type) {
        idle();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(type.getSimpleName());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 500 tries with 20 ms sleeps give about ten seconds, plus the time each check and
        // idle take.
        for (int i = 0; i < 500; i++) {
            idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // One last check after the loop fails with "timed out" if the condition still does not
        // hold.
        assertTrue("timed out", done.call());
    }
}
