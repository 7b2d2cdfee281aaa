package com.syronix.android.facesdk;

public final class R {
}
