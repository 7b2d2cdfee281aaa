/*
 * Parses a JSON response into a BaseResponse whose data field is typed by getParseClass. An error
 * value of 0 delivers the data and the raw text to onDataReturn. Any other error value, a null
 * result or a parse exception goes to onFailure.
 */
package com.bralefen.net.request;

import com.bralefen.net.RequestException;
import com.bralefen.net.model.BaseResponse;
import com.bralefen.utils.JsonUtils;

public abstract class ParsedResponseCallback extends JsonCallback {

    @Override
    public void onResponse(String response) {
        try {
            Class parseClass = getParseClass();
            if (parseClass == null) {
                // A null parse class falls back to Object, so data is parsed without a specific
                // target type.
                parseClass = Object.class;
            }
            BaseResponse returnData = (BaseResponse) JsonUtils
                    .fromJson(response, createType(BaseResponse.class, parseClass));
            // A null result, for example from an empty body, is treated the same as a non-zero
            // error.
            if (returnData != null && returnData.error == 0) {
                onDataReturn(returnData.data, response);
            } else {
                onFailure(new RequestException("数据错误"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            onFailure(new RequestException("数据解析错误"));
        }

    }
}
