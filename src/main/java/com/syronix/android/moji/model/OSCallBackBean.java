/*
 * Generic callback payload with a result flag, total count, data list and error text.
 */
package com.syronix.android.moji.model;

import java.util.List;

/**
 * 通用CallBack Bean
 */

public class OSCallBackBean<T> {

    public int total;

    public boolean result;

    public List<T> data;

    public String error;


}
