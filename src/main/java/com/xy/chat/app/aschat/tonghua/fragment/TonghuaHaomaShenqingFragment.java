/*
 * Shows the monthly rent and per-minute rates for a private phone number, and sends the
 * application for one. onCreateView inflates the layout, keeps the four rate TextViews and wires
 * the buttons. Each onStart calls rule(), which POSTs to the rate endpoint with the stored token
 * and writes four numbered lines on the UI thread. The apply button calls shenqing(), which POSTs
 * to the apply endpoint. On success it toasts the server's "data" text and dismisses the dialog.
 * On failure it toasts the exception message and leaves the dialog open. Both requests close the
 * shared loading indicator before they do anything else.
 */
package com.xy.chat.app.aschat.tonghua.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xy.chat.app.aschat.R;
import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.fragment.MatchParentDialogFragment;
import com.xy.chat.app.aschat.manager.GatewayManager;
import com.xy.chat.app.aschat.network.CallbackFail;
import com.xy.chat.app.aschat.network.CallbackSuccess;
import com.xy.chat.app.aschat.network.RestClient;
import com.xy.chat.app.aschat.util.MySharedPreferences;
import com.xy.chat.app.aschat.util.TipsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TonghuaHaomaShenqingFragment extends MatchParentDialogFragment {

    /**
     * Root of the inflated layout; every later findViewById in this class goes through it, so it
     * must be set before events() runs.
     */
    private View viewTemp;

    /**
     * Empty until rule() gets a successful response; then each one holds one numbered line of the
     * rate terms.
     */
    private TextView tv_rent,tv_pstnCallerRate,tv_pstnCalleeRate,tv_prestore;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        viewTemp = inflater.inflate(R.layout.tonghua_haoma_shenqing, null);
        tv_rent = (TextView) viewTemp.findViewById(R.id.tv_rent);
        tv_pstnCallerRate = (TextView) viewTemp.findViewById(R.id.tv_pstnCallerRate);
        tv_pstnCalleeRate = (TextView) viewTemp.findViewById(R.id.tv_pstnCalleeRate);
        tv_prestore = (TextView) viewTemp.findViewById(R.id.tv_prestore);
        // Runs after the inflate above because it looks up the buttons inside viewTemp.
        events();
        return viewTemp;
    }

    /**
     * onStart runs each time the dialog becomes visible, so the rates are fetched again on every
     * show, not only once per view.
     */
    @Override
    public void onStart() {
        super.onStart();
        rule();
    }

    private void rule() {
        // The loading indicator goes up before the request; the success and failure callbacks each
        // close it.
        TipsUtils.dialogLoadingShow(getActivity(),null,false);
        // The request URL is the currently available API gateway base plus a fixed path; the body
        // is null, and only the saved token is sent.
        String url = GatewayManager.getInstance().
                getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API)+
                "/api/v1/rate/get";
        RestClient.getInstance().
                postAsyn(url, null,
                        MySharedPreferences.getToken(ApplicationContext.getCurrentActivity()),
                        new CallbackSuccess() {
                            @Override
                            public void callback(JSONObject responseObject) throws JSONException {
                                // The indicator is closed before parsing, so a JSONException from
                                // a missing field below cannot leave it on screen.
                                TipsUtils.dialogLoadingClose();
                                JSONObject data = responseObject.getJSONObject("data");
                                // Each getDouble/getLong throws JSONException if its key is
                                // missing, which ends the callback before any text is set. The
                                // values are final so the Runnable can capture them.
                                final double didRent = data.getDouble("didRent");
                                final double pstnCallerRate = data.getDouble("pstnCallerRate");
                                final double pstnCalleeRate = data.getDouble("pstnCalleeRate");
                                // Read as a long, so a fractional value is truncated (100.9
                                // becomes 100) and it prints without a decimal point, unlike the
                                // doubles above.
                                final long minimumBalanceForApplyingDid = data.getLong("minimumBalanceForApplyingDid");
                                // The network callback is not assumed to be on the main thread, so
                                // the view updates are posted to the UI thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The doubles are appended with Java's default formatting,
                                        // so a rent of 30 shows as "30.0". The four lines are
                                        // rent, outgoing per-minute rate, incoming per-minute rate
                                        // and the required prestore, all in HKD.
                                        tv_rent.setText("1.申请私人号码月租"+didRent+"港币");
                                        tv_pstnCallerRate.setText("2.呼出每分钟"+pstnCallerRate+"港币");
                                        tv_pstnCalleeRate.setText("3.呼入每分钟"+pstnCalleeRate+"港币");
                                        tv_prestore.setText("4.预存话费与月租"+(minimumBalanceForApplyingDid)+"港币");
                                    }
                                });
                            }
                        }, new CallbackFail() {
                            @Override
                            public void callback(Exception e) {
                                // On failure only the indicator is closed; the four TextViews keep
                                // whatever text the layout gave them.
                                TipsUtils.dialogLoadingClose();
                            }
                        });
    }

    /**
     * Both back controls close the dialog; the apply button starts the submission.
     */
    private void events(){
        ((TextView)viewTemp.findViewById(R.id.tv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ((ImageView)viewTemp.findViewById(R.id.iv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ((Button)viewTemp.findViewById(R.id.btn_shenqing)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shenqing();
            }
        });
    }

    private void shenqing(){
        // The same loading indicator, this time with a "submitting" message; each outcome below
        // closes it.
        TipsUtils.dialogLoadingShow(getActivity(),"提交中...",false);
        String url = GatewayManager.getInstance().
                getAvailableUrl(GatewayManager.GatewayType.GATEWAY_TYPE_API)+
                "/api/v1/virtualnumber/apply";
        RestClient.getInstance().
                postAsyn(url, null,
                        MySharedPreferences.getToken(ApplicationContext.getCurrentActivity()),
                        new CallbackSuccess() {
                            @Override
                            public void callback(final JSONObject responseObject) throws Exception {
                                TipsUtils.dialogLoadingClose();
                                // getActivity() returns null once the fragment is detached, for
                                // example if the user left before the reply came; the UI work is
                                // then skipped.
                                final Activity activity = getActivity();
                                if (activity == null) {
                                    return;
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The server's "data" string is the message shown. If
                                            // that key is missing, getString throws, the catch
                                            // logs it, and the dialog is not dismissed.
                                            Toast.makeText(activity,
                                                    responseObject.getString("data"),Toast.LENGTH_LONG).show();
                                            // Dismissal happens only after the toast is shown, so
                                            // the user sees the result message.
                                            dismiss();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }, new CallbackFail() {
                            @Override
                            public void callback(final Exception exception) {
                                TipsUtils.dialogLoadingClose();
                                final Activity activity = getActivity();
                                if (activity == null) {
                                    return;
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The dialog stays open after a failure, so the user can
                                        // press apply again.
                                        Toast.makeText(activity, exception.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                });

                            }
                        });
    }


}
