/*
 * Reads one media file's metadata with FFmpeg and returns it to the requester through the
 * PendingIntent passed in the start intent. A successful probe replies with result code 1 and the
 * metadata under the same key the request used, while an exception during probing or sending is
 * answered with code 6.
 */
package org.solmemex.removewatermark.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.annotation.NonNull;

import org.solmemex.removewatermark.util.FFmpegRunner;
import org.solmemex.removewatermark.model.GalleryContentModel;
import org.solmemex.removewatermark.model.MediaMetaData;

public class MetadataRetrievalService extends IntentService {
	public static int retrievalRequestCode = 1222;

	/**
	 * For returning the intent's result to the requester
	 */
	PendingIntent resultIntent = null;

	public MetadataRetrievalService() {
		super(MetadataRetrievalService.class.getName());
	}

	@Override
	protected void onHandleIntent(@NonNull Intent intent) {
		resultIntent = intent.getParcelableExtra("pending_result");

		GalleryContentModel media = (GalleryContentModel)intent.getSerializableExtra("IntentData Remove WaterMark");

		try {
			FFmpegRunner processor = new FFmpegRunner(this);
			// onHandleIntent runs on the IntentService worker thread, so a slow probe here does
			// not block the main thread.
			MediaMetaData mediaMetaData = processor.probeMedia(media.ContentPath);

			Intent returnIntent = new Intent();
			returnIntent.putExtra("IntentData Remove WaterMark", mediaMetaData);
			resultIntent.send(this, 1, returnIntent);

		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				// No reply intent is sent, so the requester can tell this failure apart only by
				// code 6.
				resultIntent.send(this, 6, null);
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}
	}
}
