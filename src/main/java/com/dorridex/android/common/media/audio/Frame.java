/*
 * Holds one chunk of audio bytes and a flag that marks the last chunk.
 */
package com.dorridex.android.common.media.audio;

/**
 * 数据帧
 */
public class Frame {

    private byte[] _datas = null;
    private boolean isLast = false;

    public Frame(int bufferSize, byte[] datas) {
        setData(bufferSize, datas);
    }

    public byte[] getData() {
        return _datas;
    }

    /**
     * A null array leaves the old data in place. An exact-length array is kept without copying.
     * Otherwise the first bufferSize bytes are copied, e.g. 100 of 160, and a bufferSize larger
     * than the array makes arraycopy throw.
     */
    public void setData(int bufferSize, byte[] datas) {

        if (datas == null) {
            return;
        }

        if (bufferSize == datas.length) {
            _datas = datas;
            return;
        }

        byte[] newDatas = new byte[bufferSize];
        System.arraycopy(datas, 0, newDatas, 0, bufferSize);
        _datas = newDatas;
    }

    public void setLast(boolean isLast) {
        this.isLast = isLast;
    }

    public boolean isLast() {
        return isLast;
    }
}
