package iknow.android.utils;

public final class R {
	public R() {
	}
}
