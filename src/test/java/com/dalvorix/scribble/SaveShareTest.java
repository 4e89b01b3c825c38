/*
 * The tests drive Save and Share through Screen and check the file that StartingPoint keeps in its
 * file field. MediaProvider is registered under the "media" authority, so the scan that starts
 * after saving reaches its call method, which records the path.
 */
package com.dalvorix.scribble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Saving the drawing to the gallery and sharing the saved file. */
@RunWith(RobolectricTestRunner.class)
public class SaveShareTest {

	/** The media provider, as far as the media scanner calls it: records each scanned path. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * The test polls this list, because the path arrives only after save has returned.
		 */
		static final List<String> scanned = new CopyOnWriteArrayList<String>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// The scanned path arrives as arg, and the empty Bundle is the reply.
			scanned.add(arg);
			return new Bundle();
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args,
				String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static void save(Screen screen) {
		screen.click(R.id.save);
		Screen.press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void saveWritesPngToScribbleItAndScansIt() throws Exception {
		// Registered before the screen is built, so the scan started by the save finds it.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		Screen screen = new Screen();
		screen.stroke();
		screen.click(R.id.save);
		assertEquals("Save drawing", shadowOf(Screen.dialog()).getTitle());
		Screen.press(DialogInterface.BUTTON_NEGATIVE);
		// Cancel writes nothing to disk.
		assertFalse(screen.activity.file.exists());

		save(screen);
		assertEquals("Image Saved!", ShadowToast.getTextOfLatestToast());
		assertEquals(Environment.getExternalStorageDirectory() + "/ScribbleIt",
				screen.activity.file.getParent());
		// The file name is drawing, then 36 characters of hex digits and dashes, then .png.
		assertTrue(screen.activity.file.getName().matches("drawing[-0-9a-f]{36}\\.png"));
		Bitmap png = BitmapFactory.decodeFile(screen.activity.file.getPath());
		assertEquals(480, png.getWidth());
		assertEquals(800, png.getHeight());
		// Waits about five seconds at most for the scan to reach the provider.
		for (int i = 0; i < 500 && MediaProvider.scanned.isEmpty(); i++)
			Thread.sleep(10);
		assertEquals(screen.activity.file.getAbsolutePath(), MediaProvider.scanned.get(0));
	}

	@Test
	public void shareAsksForSaveFirstThenSendsSavedPng() {
		Screen screen = new Screen();
		screen.click(R.id.action_share);
		// Before any save there is nothing to share, so only a toast appears and no activity
		// starts.
		assertEquals("Please SAVE the image first...", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen.activity).getNextStartedActivity());

		save(screen);
		screen.click(R.id.action_share);
		Intent chooser = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send Drawing To:", chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The chooser wraps the send intent, which carries the saved file's URI as its stream.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		assertEquals(Uri.fromFile(screen.activity.file),
				send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
