/*
 * Generic response envelope holding an error code, a message and a list of items.
 */
package com.bralefen.data.response;

import java.util.ArrayList;

public class ApiResponse<T> {

    public int error;
    public String msg;
    public ArrayList<T> data;
}
