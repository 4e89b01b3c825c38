/*
 * One instance serves one file. The constructor connects, the connect callback scans the path with
 * a null MIME type, and the completion callback disconnects, so nothing needs to call the instance
 * afterwards.
 */
package com.dalvorix.scribble;

import java.io.File;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Hands one saved file to the media scanner, so that it shows in the gallery. Creating it is
 * enough: it connects, scans the file once connected and disconnects when the scan completes.
 */
public class SingleMediaScanner implements
		MediaScannerConnection.MediaScannerConnectionClient {

	private final MediaScannerConnection mConnection;
	private final File mFile;

	public SingleMediaScanner(Context context, File file) {
		mFile = file;
		mConnection = new MediaScannerConnection(context, this);
		mConnection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		// A null MIME type lets the scanner work out the type from the file.
		mConnection.scanFile(mFile.getAbsolutePath(), null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		mConnection.disconnect();
	}
}
