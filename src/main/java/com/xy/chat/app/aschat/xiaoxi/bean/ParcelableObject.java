/*
 * Holds a map of views keyed by string and a map of selection flags keyed by integer behind a
 * Parcelable type. The parcel methods read and write no fields, so an instance built by CREATOR
 * starts with both maps null.
 */
package com.xy.chat.app.aschat.xiaoxi.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.util.Map;

/**
 * 用于跨界面传递对象的实现序列化接口的实体
 */
public class ParcelableObject implements Parcelable{

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * Both factory methods ignore the parcel's content. createFromParcel returns a fresh empty
     * instance, and newArray returns an array of nulls of the requested size.
     */
    public static final Creator<ParcelableObject> CREATOR = new Creator<ParcelableObject>() {
        @Override
        public ParcelableObject createFromParcel(Parcel in) {
            return new ParcelableObject();
        }

        @Override
        public ParcelableObject[] newArray(int size) {
            return new ParcelableObject[size];
        }
    };

    private Map<String, View> stringViewMap;//view集合
    private Map<Integer, Boolean> integerBooleanMap;//选中集合

    public Map<String, View> getStringViewMap() {
        return stringViewMap;
    }

    public void setStringViewMap(Map<String ,View> stringViewMap) {
        this.stringViewMap = stringViewMap;
    }

    public Map<Integer, Boolean> getIntegerBooleanMap() {
        return integerBooleanMap;
    }

    public void setIntegerBooleanMap(Map<Integer, Boolean> integerBooleanMap) {
        this.integerBooleanMap = integerBooleanMap;
    }

}
