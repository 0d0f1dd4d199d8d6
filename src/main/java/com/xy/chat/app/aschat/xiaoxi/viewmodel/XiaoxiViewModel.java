/*
 * Lazily created singleton that maps a file path's extension to a drawable resource for a
 * file-type icon. Each getInstance call stores the Activity passed in on the shared instance.
 */
package com.xy.chat.app.aschat.xiaoxi.viewmodel;

import android.app.Activity;

import com.xy.chat.app.aschat.R;

import org.apache.commons.lang.StringUtils;

public class XiaoxiViewModel {

    private static XiaoxiViewModel xiaoxiViewModel;
    private Activity activity;

    private XiaoxiViewModel() {
    }

    public static XiaoxiViewModel getInstance(Activity activity) {
        if (xiaoxiViewModel == null) {
            xiaoxiViewModel = new XiaoxiViewModel();
        }
        // Overwritten on every call, so the instance holds the Activity from the most recent
        // getInstance call.
        xiaoxiViewModel.activity=activity;
        return xiaoxiViewModel;
    }

    public int getFileDrawable(String localFilePath) {
        // Stays 0, which is not a drawable id, when the path is null, empty or only whitespace,
        // since StringUtils.isBlank covers all three.
        int fileDrawableIcon = 0;
        if (!StringUtils.isBlank(localFilePath)) {
            // Takes everything after the last dot. With no dot, lastIndexOf gives -1, so the whole
            // path becomes the extension; for example "readme" gets the unknown icon. Matching
            // uses only the listed exact spellings, so "Pdf" also falls to the unknown icon.
            String fileExtension = localFilePath.substring(localFilePath.lastIndexOf(".") + 1, localFilePath.length());
            //开始判断文件类型展示文件图标
            if (fileExtension.equals("xls") || fileExtension.equals("XLS") || fileExtension.equals("xlsx") || fileExtension.equals("XLSX")) {
                //导入EXCEL图标
                fileDrawableIcon = R.drawable.xls;
            } else if (fileExtension.equals("pdf") || fileExtension.equals("PDF")) {
                //导入PDF图标
                fileDrawableIcon = R.drawable.pdf;
            } else if (fileExtension.equals("ppt") || fileExtension.equals("PPT") || fileExtension.equals("pptx") || fileExtension.equals("PPTX")) {
                //导入PPT图标
                fileDrawableIcon = R.drawable.ppt;
            } else if (fileExtension.equals("txt") || fileExtension.equals("TXT")) {
                //导入TXT图标
                fileDrawableIcon = R.drawable.txt;
            } else if (fileExtension.equals("doc") || fileExtension.equals("DOC") || fileExtension.equals("docx") || fileExtension.equals("DOCX")) {
                //导入WORD图标
                fileDrawableIcon = R.drawable.doc;
            } else if (fileExtension.equals("zip") || fileExtension.equals("ZIP")) {
                //导入ZIP图标
                fileDrawableIcon = R.drawable.zip;
            } else {
                fileDrawableIcon = R.drawable.unknown;
            }

        }
        return fileDrawableIcon;
    }

}
