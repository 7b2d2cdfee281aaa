package com.syronix.awfacebeauty;

public final class R {
}
