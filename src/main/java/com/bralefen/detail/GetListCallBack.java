/*
 * Callback reporting either a raw result list with its detail path, or a failure message.
 */
package com.bralefen.detail;

import java.util.List;

public interface GetListCallBack {
    void success(String detailPath, List result);
    void failed(String msg);
}
