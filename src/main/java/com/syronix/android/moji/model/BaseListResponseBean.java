package com.syronix.android.moji.model;

import java.util.ArrayList;

/**
 * <p/>
 * 网络请求返回结果
 */
public class BaseListResponseBean<T> {

    //错误状态
    public int error;

    //提示信息
    public String msg;

    //    数据列表
    public ArrayList<T> data;


}
