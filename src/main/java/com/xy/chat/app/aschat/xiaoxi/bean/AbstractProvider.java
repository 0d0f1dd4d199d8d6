package com.xy.chat.app.aschat.xiaoxi.bean;

import java.util.List;

/**
 * 列表数据提供者接口
 * 
 */
public interface AbstractProvider {
    
    /**
     * 获取列表数据
     * @return  列表数据
     */
    public List<?> getList();

}
