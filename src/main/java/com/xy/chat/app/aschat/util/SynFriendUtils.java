package com.xy.chat.app.aschat.util;

import com.xy.chat.app.aschat.context.ApplicationContext;
import com.xy.chat.app.aschat.dao.Manager;
import com.xy.chat.app.aschat.lianxiren.fragment.LianxirenFragment;
import com.xy.chat.app.aschat.xiaoxi.eventBus.LoadChatRecordEvent;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * 好友资料的本地同步：服务端通知删除好友、修改备注或群名后，更新本地并刷新联系人与会话列表。
 */
public class SynFriendUtils {

    /** Removes the friend locally (with its chats and cached avatar) and refreshes the lists. */
    public static void deleteFriend(long friendId) throws Exception {
        Manager.getInstance().getLianxirenDao().delete(friendId);
        File avatar = new File(FileUtils.getAvatarStoragePath(ApplicationContext.getCurrentActivity()), friendId + "_avatar.jpg");
        if (avatar.exists()) avatar.delete();
        synFriendsInfo();
    }

    /** Makes the contact list and the chat records reload what is stored. */
    public static void synFriendsInfo() {
        EventBus.getDefault().post(new LianxirenFragment.LianxirenEvent());
        EventBus.getDefault().post(new LoadChatRecordEvent());
    }
}
