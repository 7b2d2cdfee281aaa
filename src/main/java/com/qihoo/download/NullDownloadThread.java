/*
 * Download thread whose start and stop do nothing, while its constructors pass url and file up to
 * the base class.
 */
package com.qihoo.download;

public class NullDownloadThread extends AbsDownloadThread {

	public NullDownloadThread() {
		super(null, null);
	}

	public NullDownloadThread(String url, String file) {
		super(url, file);
	}

	@Override
	protected void startDownload() {

	}


	@Override
	public void stopDownload() {

	}

}
