/*
 * Test collector that stands in for microphone capture: each read sleeps about 10 ms and returns a
 * new Frame holding 160 random bytes. start and stop do nothing, and the sample rate is reported
 * as -1.
 */
package com.dorridex.android.common.media.audio;

import java.util.Random;

public class TestSupportAudioDatasCollector extends AudioDatasCollector {

    private final Random random = new Random();

    @Override
    public void start() throws AudioException {
    }

    @Override
    public void stop() {
    }

    @Override
    public Frame read() {

        //用随机数据模拟采样数据
        int bufferSize = 160;
        byte[] datas = new byte[bufferSize];

        try {
            // An interrupt during the sleep is swallowed, and random data is returned anyway.
            Thread.sleep(10l);//模拟耗时
        } catch (InterruptedException e) {
        }

        random.nextBytes(datas);

        return new Frame(datas.length, datas);
    }

    @Override
    public int getSampleRateInHz() {
        return -1;
    }
}
