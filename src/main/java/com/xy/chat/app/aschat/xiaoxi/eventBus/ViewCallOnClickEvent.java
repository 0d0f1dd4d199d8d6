/*
 * Carries pictures to preview, plus a map from each old image path to its new path.
 */
package com.xy.chat.app.aschat.xiaoxi.eventBus;

import com.xy.chat.app.aschat.event.Event;
import com.xy.chat.app.aschat.xiaoxi.bean.PreviewPicture;

import java.util.List;
import java.util.Map;

public class ViewCallOnClickEvent extends Event {
    public List<PreviewPicture> list;
    public Map<String, String> oldNewImagePathMap; //oldPath, newPath
}
