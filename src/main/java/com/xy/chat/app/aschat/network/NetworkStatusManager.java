/*
 * Keeps the device's online flag and watches call quality during a call. startSampling schedules a
 * main-looper runnable that calls sampling once a second. Each sample reads the current call's
 * RTCP receive stats and compares them with the previous sample kept in static fields. A stalled
 * packet total or a loss rate above one half counts as bad and posts a bad-network tip; a good
 * sample clears the count and posts the tip with isBad false. Six bad samples with no good one
 * between them stop sampling, show a toast and post NetworkBadHangupEvent.
 */
package com.xy.chat.app.aschat.network;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.pjsip.CallManager;
import com.xy.chat.app.aschat.tonghua.event.CallingNetWorkIsBadTipsEvent;
import com.xy.chat.app.aschat.tonghua.event.NetworkBadHangupEvent;

import org.greenrobot.eventbus.EventBus;
import org.pjsip.pjsua2.RtcpStreamStat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkStatusManager {
    private static Logger logger = LoggerFactory.getLogger(NetworkStatusManager.class);

    private static Handler handler;
    private static Runnable runnable;
    /**
     * Bad samples since the last good one or the last closeSampling; reaching 6 ends the call.
     */
    private static int count = 0;
    /**
     * Totals from the previous sample; closeSampling leaves them untouched, so they carry over
     * into the next sampling.
     */
    private static long prevPacketLoss = 0;
    private static long prevPacketTotal = 0;


    //network is connected
    public static boolean connected = false;


    /**
     * Samples the current call's received packets once a second, from a second after the start;
     * a sampling already running starts over.
     */
    public synchronized static void startSampling() {
        closeSampling();
        handler = new Handler(Looper.getMainLooper());
        runnable = new Runnable() {
            @Override
            public void run() {
                sampling();
                // sampling() closes the sampling after six bad samples.
                if (handler != null && runnable == this) {
                    // Rescheduling only while this runnable is still the installed one keeps a
                    // replaced or closed sampling from ticking again.
                    handler.postDelayed(this, 1000);
                }
            }
        };
        handler.postDelayed(runnable, 1000);
    }

    public static void sampling() {
        try {
            // Outside a call the sample is skipped, and neither the count nor the stored totals
            // change.
            if (!CallManager.getInstance().inCalling()) {
                return;
            }
            RtcpStreamStat rx = CallManager.getInstance().getCurrent().getStreamStat(0).getRtcp().getRxStat();
            long packetLoss = rx.getLoss();
            long packetCurrentTotal = rx.getPkt();
            boolean current = true;
            // An unchanged received total means nothing arrived during the last tick; that counts
            // as bad without computing a rate.
            if (packetCurrentTotal == prevPacketTotal) {
                count++;
                current = false;
                //通知Activity信令提示
                CallingNetWorkIsBadTipsEvent event = new CallingNetWorkIsBadTipsEvent();
                event.isBad = true;
                EventBus.getDefault().post(event);
            }
            if (current) {
                long packetLossDiff = packetLoss - prevPacketLoss;
                long packetTotalDiff = packetCurrentTotal - prevPacketTotal;
                double packetLossRate = 0;
                if (packetLossDiff > 0 || packetTotalDiff > 0) {
                    // Loss delta over loss plus received deltas: 30 lost and 20 received gives 30
                    // / 50 = 0.6, above 0.5 and so bad.
                    packetLossRate = (double) packetLossDiff / (packetLossDiff + packetTotalDiff);
                }

                if (packetLossRate > 0.5) {
                    count++;
                    current = false;
                    CallingNetWorkIsBadTipsEvent event = new CallingNetWorkIsBadTipsEvent();
                    event.isBad = true;
                    EventBus.getDefault().post(event);
                }
            }

            // Stored after every in-call sample, good or bad, so each delta covers one tick.
            prevPacketLoss = packetLoss;
            prevPacketTotal = packetCurrentTotal;

            // A bad sample leaves current false, so the reset below cannot undo a count that has
            // just reached 6.
            if (count >= 6) {
                //通知Activity主动挂断通话
                closeSampling();
                //通知主动挂断
                Toast.makeText(ApplicationContext.getCurrentActivity(), "网络不佳，通话结束", Toast.LENGTH_LONG).show();
                EventBus.getDefault().post(new NetworkBadHangupEvent());
            }

            //自动恢复图标
            if (current) {
                count = 0;
                CallingNetWorkIsBadTipsEvent event = new CallingNetWorkIsBadTipsEvent();
                event.isBad = false;
                EventBus.getDefault().post(event);
            }
        } catch (Exception e) {
            // A failure while reading stats or posting drops that sample; the runnable still
            // reschedules itself.
            logger.error(e.getMessage(), e);
        }
    }

    public static void closeSampling() {
        count = 0;
        if (handler != null) {
            // When called from inside the running callback, removeCallbacks has nothing to remove;
            // setting handler to null is what stops the repost.
            handler.removeCallbacks(runnable);
            handler = null;
        }
    }
}
