package org.solmemex.removewatermark.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.solmemex.removewatermark.R;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.solmemex.removewatermark.activity.ClosingActivity;
import org.solmemex.removewatermark.ffmpeg.FfmpegCommand;
import org.solmemex.removewatermark.ffmpeg.RotationFilter;
import org.solmemex.removewatermark.util.AppUtils;
import org.solmemex.removewatermark.util.FFmpegRunner;
import org.solmemex.removewatermark.util.NotificationHelper;
import org.solmemex.removewatermark.model.AddWatermarkModel;
import org.solmemex.removewatermark.model.Constants;
import org.solmemex.removewatermark.model.EditMediaModel;
import org.solmemex.removewatermark.model.ExtendedFile;
import org.solmemex.removewatermark.model.MediaMetaData;
import org.solmemex.removewatermark.model.ShellCallback;
import org.solmemex.removewatermark.model.VideoProcessingErrors;

/**
 * Handles one edit job per intent on the IntentService worker thread: probe the source, build the
 * FFmpeg command, pre-process rotated or flipped watermark images, then run FFmpeg up to 5 times.
 * Results go back through the "pending_result" PendingIntent.
 */
public class MediaProcessingService extends IntentService {
	public static int notificationRequestCode = 987;

	/**
	 * Static, so every instance shares one lock. getWakeLock creates it lazily, and
	 * releaseWakeLock nulls it after release so the next job gets a fresh one.
	 */
	private static volatile PowerManager.WakeLock wakeLock;
	/**
	 * Pre-processed media's meta data
	 */
	private MediaMetaData mediaMetaData = null;
	/**
	 * Builder for the FFmpeg command
	 */
	private FfmpegCommand.Builder commandBuilder;
	/**
	 * Notification helper for posting the service progress on the notification bar as well as the end result
	 */
	private NotificationHelper notificationHelper;
	/**
	 * FFmpeg's exit code returned after running the process
	 */
	protected int exitCode = 0;
	/**
	 * For returning the intent's result to the requester
	 */
	PendingIntent resultIntent = null;
	/**
	 * Set to true to output all of FFmpeg's output to the log cat
	 */
	protected boolean verbose = false;
	/**
	 * The error code when an error occurs
	 */
	protected volatile int errorCode = 0;

	/**
	 * Used for executing the process commands to ffmpeg
	 */
	private FFmpegRunner processor = null;
	/**
	 * Data model containing information about the currently processed media
	 */
	private EditMediaModel editMediaModel = null;
	/**
	 * Callback received from the shell
	 */
	private ShellOutputHandler shellCallback = null;

	/**
	 * Start time for displaying the processing countdown
	 */
	protected long startTime = 0;
	/**
	 * The current encoders being used
	 * Used for error retry if the encoder specified is not supported
	 */
	protected String videoEncoderName, audioEncoderName;
	/**
	 * The intent receiver for video processing stop request
	 */
	protected String stopAction = "org.solmemex.removewatermark.stopvideoprocessing";
	/**
	 * Registered only for the life of one job. It touches the process only after onProcessStarted
	 * has set ffmpegProcess; earlier broadcasts just try to delete the output file.
	 */
	protected BroadcastReceiver stopReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction() != null && intent.getAction().equals(stopAction)) {
				// Write the 'q' char to FFmpeg's stdin to stop it
				try {
					if (ffmpegProcess != null) {
						// Set before stopping FFmpeg so reportProgress stops posting and
						// shouldRetry ends the attempt loop.
						errorCode = VideoProcessingErrors.UserCancelledVideoProcessing;
						OutputStream out = ffmpegProcess.getOutputStream();
						// FFmpeg reads 'q' on stdin as a request to quit.
						out.write("q".getBytes());
						out.flush();
						// Cleared so a repeated stop broadcast skips this block. The file deletion
						// below still runs each time.
						ffmpegProcess = null;
						unregisterStopReceiver();
						releaseWakeLock();
						if (notificationHelper != null) {
							notificationHelper.cancelNotification(Constants.VideoProcessingNotificationId);
						}
						Intent returnIntent = new Intent();
						returnIntent.putExtra("RESULT", "conversion_stopped");
						try {
							// Request code 3 is also used for "conversion_started" in
							// showProgressNotification.
							resultIntent.send(MediaProcessingService.this, 3, returnIntent);
						} catch (PendingIntent.CanceledException e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
				}

				// Delete the partially exported video file
				try {
					ExtendedFile file = new ExtendedFile(editMediaModel.OutputPath);
					if (file.exists()) {
						// The deleted path is rescanned so the media store drops its entry.
						if (file.getFile().delete()) {
							AppUtils.scanMediaFiles(getApplicationContext(), new String[]{file.getFile().getAbsolutePath()});
						}
					}
				} catch (Exception e) {
				}
			}
		}
	};
	/**
	 * The FFmpeg process for writing to stdin
	 */
	private Process ffmpegProcess = null;
	/**
	 * Used for storing the most relevant error from FFmpeg
	 */
	private StringBuilder errorOutput = new StringBuilder();
	/**
	 * Stores all of the lines of ffmpeg's output
	 */
	protected StringBuilder outputLog = new StringBuilder();

	public MediaProcessingService() {
		super(MediaProcessingService.class.getName());
	}

	@Override
	protected void onHandleIntent(@NonNull Intent intent) {
		resultIntent = intent.getParcelableExtra("pending_result");
		// The same extra key carries a GalleryContentModel in MetadataRetrievalService; sender and
		// receiver must agree per service.
		editMediaModel = (EditMediaModel) intent.getSerializableExtra("IntentData Remove WaterMark");
		// Each job starts clear of an earlier job's error on this instance.
		errorCode = 0;
		errorOutput.setLength(0);

		// Must run before the builder is created, because the builder takes OutputPath at
		// construction.
		ensureUniqueOutputPath();

		// Keep the service running when the screen is off
		PowerManager.WakeLock wakeLock = this.getWakeLock(getApplicationContext());
		// The lock is reference counted, and releaseWakeLock releases only once, so a second
		// acquire would leave it held.
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}

		shellCallback = new ShellOutputHandler();
		notificationHelper = new NotificationHelper(this);

		// Registered before the process starts; see the receiver for what an early stop does.
		registerStopReceiver();

		try {
			processor = new FFmpegRunner(this);

			//	Generate the base command
			mediaMetaData = processor.probeMedia(editMediaModel.EditingMedia.ContentPath);
			//	Pass the meta data to the builder
			commandBuilder = new FfmpegCommand.Builder(editMediaModel.EditingMedia.ContentPath, editMediaModel.OutputPath, editMediaModel.MediaType)
					.setMetaData(mediaMetaData);

			// Only the plain edit keeps the source's first video bitrate; watermark jobs leave
			// bitrate to the builder.
			if (!intent.hasExtra("IntentDataEntitiesData")) {
				commandBuilder.setVideoBitrate(mediaMetaData.getVideoBitrate(0));
			}
			// Audio is copied without re-encoding. A container error later switches it to aac.
			commandBuilder.setAudioCodec("copy");

			// Add watermarks using custom filters
			if (intent.hasExtra("IntentDataEntitiesData")) {

				// A missing extra gives 0, and float division by 0 gives Infinity rather than
				// throwing; callers must send both sizes.
				final int displayWidth = intent.getIntExtra("displayWidth", 0);
				final int displayHeight = intent.getIntExtra("displayHeight", 0);

				float widthRatio = 0f, heightRatio = 0f;
				// Ratios map preview coordinates to media pixels. Example: 1920x1080 media shown
				// at 960x540 gives 2.0 and 2.0. Rotations that are not multiples of 90 leave both
				// at 0.
				if (editMediaModel.EditingMedia.Rotation == 0) { // 0' rotation

					widthRatio = (float) editMediaModel.EditingMedia.Width / displayWidth;
					heightRatio = (float) editMediaModel.EditingMedia.Height / displayHeight;

				} else if (editMediaModel.EditingMedia.Rotation % 90 == 0) { // multiples of 90' rotation

					// Swap width and height when the display orientation doesn't match the media's
					if ((editMediaModel.EditingMedia.Width > editMediaModel.EditingMedia.Height && displayWidth > displayHeight) ||
							(editMediaModel.EditingMedia.Height > editMediaModel.EditingMedia.Width && displayHeight > displayWidth)) {

						// Example: 1920x1080 at 90° shown at 540x960 misses this branch; the swap
						// gives 1080/540 = 2 and 1920/960 = 2.
						widthRatio = (float) editMediaModel.EditingMedia.Width / displayWidth;
						heightRatio = (float) editMediaModel.EditingMedia.Height / displayHeight;

					} else {
						widthRatio = (float) editMediaModel.EditingMedia.Height / displayWidth;
						heightRatio = (float) editMediaModel.EditingMedia.Width / displayHeight;
					}
				}

				// Apply watermarks
				commandBuilder.applyWatermarks(this,
						(ArrayList<AddWatermarkModel>) intent.getSerializableExtra("IntentDataEntitiesData"),
						widthRatio, heightRatio);

				//	Prepare each watermark's image, rotating or flipping it with FFmpeg if needed
				ArrayList<AddWatermarkModel> watermarks = commandBuilder.getWatermarks();
				for (int idx = 0; idx < watermarks.size(); idx++) {
					AddWatermarkModel entity = watermarks.get(idx);

					if (entity.GalleryContentModel.IsGifLOGO) {
						// Use original gif file for gif logos
						entity.ProcessedMediaPath = entity.GalleryContentModel.ContentPath;
					}
					else if (entity.Flipped || entity.Rotation != 0) {

						// A separate FFmpeg command rotates/flips the watermark image into a new file

						ArrayList<String> commands = new ArrayList<>();
						// FFmpeg cannot write over its input, so the processed image gets its own
						// file, which the main command then reads.
						String transformedPath = new File(AppUtils.getTrashDirectory(this), "transformed_image_" + idx + ".png").getAbsolutePath();
						commands.add("-i");
						commands.add(entity.ProcessedMediaPath);
						commands.add("-y");
						commands.add("-filter_complex");
						StringBuilder filter = new StringBuilder();
						// Passing through yuva444p keeps the alpha channel through flip and
						// rotate.
						filter.append("format=argb,format=yuva444p");
						if (entity.Flipped) {
							filter.append(",hflip");
						}
						if (entity.Rotation % 360 != 0) {
							//	Use the rotate filter for anything that isn't divisible by 90'
							if (entity.Rotation % 90 == 0) {
								filter.append(",").append(new RotationFilter((int) entity.Rotation).toFilterString());
							} else {
								// rotate takes radians, so 45° becomes 45*PI/180. c=black@0 makes
								// uncovered corners transparent, and rotw/roth enlarge the frame
								// so the corners are not cut off.
								filter.append(",rotate=")
										.append((int) entity.Rotation).append("*PI/180:c=black@0:oh='roth(")
										.append((int) entity.Rotation).append("*PI/180)':ow='rotw(")
										.append((int) entity.Rotation).append("*PI/180)'");
							}
						}
						commands.add(filter.toString());
						commands.add(transformedPath);

						// Output goes through the same handler, so errors here can set errorCode
						// before the main run. reset() never clears errorCode.
						processor.execute(commands, shellCallback);
						//	Replace the logo
						if (exitCode == 0)
							entity.ProcessedMediaPath = transformedPath;
					}
				}

			} else { // Resize and crop
				commandBuilder.setEditModel(editMediaModel);
			}
			//	Run the command to generate the media
			//	If any error occurs that can be fixed by altering the command then retry a few more times
			for (int idx = 0; idx < 5; idx++) {

				// Between attempts the handler may have changed commandBuilder (scale, clamp,
				// x264, mp4) and errorCode. errorCode carries over, so several errors escalate on
				// their second occurrence.
				runCommand();
				if (exitCode == 0) {
					// A cancelled job was already released and reported by the stop receiver.
					if (errorCode != VideoProcessingErrors.UserCancelledVideoProcessing)
						finishProcessing();
					break;
				}
				// Only a too-low size or a user cancel stops retrying. Every other failure is
				// retried, even when the command was not changed.
				if (shouldRetry()) {
					// Continue the looping
				} else {
					// No need to retry, exit the loop
					break;
				}
			}
			// If after so many tries the process does not exit, invoke the errors
			if (exitCode != 0) {
				// A cancel was already reported by the stop receiver with "conversion_stopped".
				if (errorCode != VideoProcessingErrors.UserCancelledVideoProcessing) {
					// Return intent to the calling activity
					try {
						unregisterStopReceiver();
						releaseWakeLock();
						notificationHelper.cancelNotification(Constants.VideoProcessingNotificationId);
						try {
							// Has its own catch so a reporting failure cannot skip sending the
							// result.
							String cmd = "Command:" + TextUtils.join(" ", commandBuilder.buildArgs()) + " error:" + errorOutput.toString() + errorCode;
							String mediaInfo = mediaMetaData.toString();
							Crashlytics.logException(new Exception(cmd + " Media Info:" + mediaInfo));
						} catch (Exception ignore) {
						}
						Intent returnIntent = new Intent();
						returnIntent.putExtra("result_code", errorCode);
						// Code 6 is the failure code; MetadataRetrievalService uses it too.
						resultIntent.send(this, 6, returnIntent);
					} catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// A job that fails outside FFmpeg's run is released and reported like a failed run.
			if (errorCode != VideoProcessingErrors.UserCancelledVideoProcessing) {
				try {
					unregisterStopReceiver();
				} catch (Exception ignore) {
				}
				releaseWakeLock();
				notificationHelper.cancelNotification(Constants.VideoProcessingNotificationId);
				try {
					resultIntent.send(this, 6, new Intent().putExtra("result_code", errorCode));
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private boolean shouldRetry() {
		return errorCode != VideoProcessingErrors.SpecifiedVideoSizeTooLow && errorCode != VideoProcessingErrors.UserCancelledVideoProcessing;
	}

	/**
	 * Called on successful generation of media
	 */
	private void finishProcessing() {
		try {
			//	Return intent to the calling activity for scanning the exported video
			releaseWakeLock();
			unregisterStopReceiver();
			notificationHelper.cancelNotification(Constants.VideoProcessingNotificationId);

			ExtendedFile newFile = new ExtendedFile(editMediaModel.OutputPath);

			// The prefix is removed wherever it appears and then added once at the front. Names
			// "a" and "com.solmemex.removewatermark_a" both become
			// "com.solmemex.removewatermark_a".
			final String preferredFileName =
					"com.solmemex.removewatermark_" +              // add prefix
							new ExtendedFile(editMediaModel.EditingMedia.ContentPath) // get input file name
							                 .getFileName().replace("com.solmemex.removewatermark_", ""); // and remove prefix to prevent duplicates

			// The preference must be 625 to take the overwrite path (627 when unset). The path
			// check skips it when the output is already the preferred file in the media directory.
			if ((int) AppUtils.loadPreference("PreferenceOverwriteOrSaveAsNew", Constants.ConstantSaveAsNew) == Constants.ConstantOverwriteVideo &&
					!newFile.getFile().getAbsolutePath().equals(new File(AppUtils.getMediaDirectory(editMediaModel.MediaType, this), preferredFileName).getAbsolutePath())) {

				// The existing file is looked up in the output's parent directory, not the media
				// directory.
				File existingFile = new File(newFile.getParentDirectoryAbsolutePath(), preferredFileName); // determine if file to be overwritten exists
				if (existingFile.exists()) {
					if (existingFile.delete()) { // delete existing file
						// The old path is scanned before the rename so the media store drops the
						// old entry before the new file takes its name.
						try { // rescan the deleted file
							AppUtils.scanMediaFiles(getApplicationContext(),
									new String[]{existingFile.getAbsolutePath()});
							// rename exported file to the existing file name, essentially overwriting the original file
							if (newFile.getFile().renameTo(existingFile)) {
								// set new file's path to the correct one because it has been renamed
								newFile = new ExtendedFile(existingFile.getAbsolutePath());
							}
							AppUtils.scanMediaFiles(getApplicationContext(),
									new String[]{newFile.getFile()
									                    .getAbsolutePath()});
						} catch (Exception ignore) {
							try { // rescan the deleted file
								AppUtils.scanMediaFiles(getApplicationContext(),
										new String[]{existingFile.getAbsolutePath()});
							} catch (Exception ignore2) {
							}
						}
					}
				}
			} else {
				try { // try and scan the parent directory
					AppUtils.scanMediaFiles(getApplicationContext(),
							new String[]{newFile.getParentDirectoryAbsolutePath()});
				} catch (Exception e) { // scan the exported file if directory scan is not possible
					AppUtils.scanMediaFiles(getApplicationContext(),
							new String[]{newFile.getFile()
							                    .getAbsolutePath()});
				}
			} // scan the new file regardless of if it overwrites the original
			// Runs on both branches, so the final path is always scanned at least once.
			AppUtils.scanMediaFiles(getApplicationContext(),
					new String[]{newFile.getFile().getAbsolutePath()});

			// Format is "dir||##path||##name"; the receiver must split on "||##".
			String result = newFile.getParentDirectory() + "||##" + newFile.getFile().getAbsolutePath()
			                + "||##" + newFile.getFilenameWithoutExtension();

			resultIntent.send(this, 0, new Intent().putExtra("RESULT", result));

			// A fixed request code with flags 0 reuses the same PendingIntent on each call.
			PendingIntent finishPendingIntent = PendingIntent.getActivity(this, 123411340,
					new Intent(this, ClosingActivity.class), 0);

			notificationHelper.showNotification(getString(R.string.message_title_processing_complete),
					String.format(getString(R.string.message_media_processing_complete), newFile.getFilenameWithoutExtensionAndSuffix()),
					finishPendingIntent, Constants.VideoProcessedNotificationId);

		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	private void runCommand() throws InterruptedException {
		// Stays non-zero unless the run completes and FFmpeg reports success.
		exitCode = -1;
		try {
			final ArrayList<String> commands = commandBuilder.buildArgs();

			// Clears the previous attempt's fatal flag so the first error is handled again.
			// Zeroing startTime makes the next progress line resend "conversion_started".
			shellCallback.reset();

			processor.execute(commands, shellCallback);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			errorCode = VideoProcessingErrors.InputVideoNotFound;
		} catch (IOException e) {
			e.printStackTrace();
			errorCode = VideoProcessingErrors.VideoConversionGeneralError;
		}
	}

	/**
	 * Synchronized because the lock is static. PARTIAL_WAKE_LOCK keeps the CPU on, not the screen.
	 */
	protected synchronized PowerManager.WakeLock getWakeLock(Context context) {
		if (wakeLock == null) {
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, MediaProcessingService.class.getName());
			wakeLock.setReferenceCounted(true);
		}
		return wakeLock;
	}

	/**
	 * Set the output path to a unique filename if there is already a file with a similar filename.
	 */
	private void ensureUniqueOutputPath() {
		File file = new File(editMediaModel.OutputPath);
		if (file.exists()) {
			// Make sure the output file path has no clashes with an existing file in the output directory
			editMediaModel.OutputPath = new ExtendedFile(editMediaModel.OutputPath)
					.getUniqueFileName(AppUtils.getMediaDirectory(editMediaModel.MediaType, this));
		}
	}

	protected void unregisterStopReceiver() {
		unregisterReceiver(stopReceiver);
	}

	protected void registerStopReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(stopAction);
		registerReceiver(stopReceiver, intentFilter);
	}

	protected void releaseWakeLock() {
		// isHeld guards release, since releasing a reference-counted lock more times than it was
		// acquired throws.
		PowerManager.WakeLock wakeLock = getWakeLock(getApplicationContext());
		if (wakeLock.isHeld()) {
			try {
				wakeLock.release();
				MediaProcessingService.this.wakeLock = null;
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "Exception when releasing wakelock", e);
			}
		}
	}

	/**
	 * Reports the start of the conversion once and shows the progress notification.
	 * @param progress out of 100
	 */
	protected void showProgressNotification(int progress) {
		// startTime is 0 only before the first progress line of each attempt.
		if (startTime == 0) {
			startTime = new Date().getTime();
			Intent returnIntent = new Intent();
			returnIntent.putExtra("RESULT", "conversion_started");
			try {
				resultIntent.send(this, 3, returnIntent);
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}

		// Tapping the progress notification opens ClosingActivity. Its request code differs from
		// the completion notification's.
		PendingIntent stopPendingIntent = PendingIntent.getActivity(this, 123422230,
				new Intent(this, ClosingActivity.class), 0);

		notificationHelper.showProgressNotification(getString(R.string.processing_media_notification_title),
				getString(R.string.processing_media_notification_text),
				stopPendingIntent, startTime, progress, false, true, Constants.VideoProcessingNotificationId);
	}

	/**
	 * Reports the processing progress unless the processing was cancelled by the user
	 * @param progress out of 100
	 */
	protected void reportProgress(double progress) {
		// Don't show progress if the processing is cancelled
		if (errorCode != VideoProcessingErrors.UserCancelledVideoProcessing) {

			Intent returnIntent = new Intent();
			returnIntent.putExtra("RESULT", progress);

			try {
				if (resultIntent != null) {
					showProgressNotification((int) progress);
					resultIntent.send(this, 2, returnIntent);
				}
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Change the extension of the current media's output file
	 * @param extension The new extension without the separator dot
	 */
	private void changeOutputExtension(String extension) {
		commandBuilder.setOutputPath(AppUtils.replaceExtension(editMediaModel.OutputPath, extension));
		editMediaModel.OutputPath = AppUtils.replaceExtension(editMediaModel.OutputPath, extension);
	}

	/**
	 * Sets the error code when an encoder could not be opened.
	 * @param shellLine the FFmpeg output line reporting the failure
	 */
	protected void handleEncoderError(String shellLine) {
		// Gives 2 only when the audio encoder failed and either the source is AAC with errorCode
		// below 2, or errorCode is already 4. Every other case gives 10.
		if (audioEncoderName != null && shellLine.contains(audioEncoderName)) {
			if ((hasAacAudio(true) && errorCode < VideoProcessingErrors.VideoConversionErrorCopyAudioStream) || errorCode == VideoProcessingErrors.CropSizeNotSupportedForEncoder) {
				errorCode = VideoProcessingErrors.VideoConversionErrorCopyAudioStream;
			} else {
				errorCode = VideoProcessingErrors.NonConvertableVideo;
			}
		} else {
			errorCode = VideoProcessingErrors.NonConvertableVideo;
		}
	}

	/**
	 * Reads each FFmpeg output line. Progress lines update percent; error-stream lines that match
	 * known messages set fatalErrorFound and errorCode, and may adjust commandBuilder for the next
	 * attempt.
	 */
	private class ShellOutputHandler implements ShellCallback {
		//	A flag indicating that a breaking error has been found in the ffmpeg output and
		//	indicating that the process should be stopped and deemed to have failed
		private boolean fatalErrorFound = false;

		/**
		 * The last line of the last output from the shell
		 */
		private String previousLine = "";

		/**
		 * Resets to start state.
		 */
		void reset() {
			fatalErrorFound = false;
			previousLine = "";
			startTime = 0;
		}

		@Override
		public void shellOut(int type, String shellLine) {

			if (verbose) {
				Log.i("fmpg", shellLine);
			}

			outputLog.append(shellLine).append(System.getProperty("line.separator"));

			//	Progress lines carry the processed time
			if (mediaMetaData != null && mediaMetaData.VideoDuration > 0 && shellLine.contains("time=")) {
				// Example: "time=00:01:30.50 bitrate=" gives "00:01:30.50", i.e. 0*3600 + 1*60 +
				// 30.5 = 90.5. With VideoDuration 181 that is 50%.
				String duration = shellLine.split("time=")[1].split("bitrate")[0].trim();

				String[] timeParts = duration.split(":");
				// Values without ':' are skipped. A two-part value throws on timeParts[2] and is
				// caught below.
				if (timeParts.length > 1) {
					try {
						double videoTime = Integer.valueOf(timeParts[0]) * 3600 + Integer.valueOf(timeParts[1]) * 60 + Double.valueOf(timeParts[2]);
						double percentCompetition = (videoTime / mediaMetaData.VideoDuration) * 100d;

						if (percentCompetition > 0) {
							reportProgress(percentCompetition);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} else {
				// error output
				if (type == Constants.ShellTypeError) {
					// Every error-stream line is collected for the crash report, across all
					// attempts of the job.
					errorOutput.append(" ").append(shellLine);

					// These first checks run even after a fatal error. The later ones run only for
					// the first breaking error of a run.
					if (shellLine.contains("No space left on device")) {
						fatalErrorFound = true;
						errorCode = VideoProcessingErrors.NoSpaceAvailableError;
					} else if (shellLine.contains("moov atom not found") || // video corrupted
							shellLine.contains("Could not find tag for codec") || // format not supported
							shellLine.contains("unspecified pixel format") || // video corrupted
							shellLine.contains("Error applying options to the filter")
							) {
						fatalErrorFound = true;
						errorCode = VideoProcessingErrors.VideoDamagedError;
					} else if (shellLine.contains("No such file or directory")) {
						fatalErrorFound = true;
						errorCode = VideoProcessingErrors.InputVideoNotFound;
						if (new File(AppUtils.getExportDirectory(MediaProcessingService.this)).exists()) {
							Crashlytics.log(new File(AppUtils.getExportDirectory(MediaProcessingService.this)).getAbsolutePath()+" directory exist");
						}else{
							Crashlytics.log(new File(AppUtils.getExportDirectory(MediaProcessingService.this)).getAbsolutePath()+" directory does not exist");
						}

					} else if (shellLine.contains("width not divisible by 2")) {

						fatalErrorFound = true;
						// errorCode is left unchanged, so the next retry depends on its earlier
						// value.
						commandBuilder.enableScale();

					} else if (shellLine.contains("Logo area is outside of the frame")) {

						fatalErrorFound = true;
						errorCode = VideoProcessingErrors.LogoAreaError;
						commandBuilder.clampWatermarkRects();

					} else if (shellLine.contains("Invalid too big or non positive size")) {

						fatalErrorFound = true;
						commandBuilder.cropToVideoBounds();

					} else if (!fatalErrorFound) {
						//	Only the first breaking error of a run is handled

						if (shellLine.startsWith("Error while opening encoder for output stream")) { // encoder not supported on the device

							fatalErrorFound = true;

							handleEncoderError(shellLine);

						} else if (shellLine.trim().startsWith("Encoder") && shellLine.trim().contains("not found for output stream")) {
							fatalErrorFound = true;

							if (audioEncoderName != null && shellLine.contains(audioEncoderName) && errorCode < VideoProcessingErrors.AudioStreamEncoderNotSupported) {
								errorCode = VideoProcessingErrors.AudioStreamEncoderNotSupported;
							} else if (videoEncoderName != null && shellLine.contains(videoEncoderName) && errorCode != VideoProcessingErrors.CropSizeNotSupportedForEncoder) {
								errorCode = VideoProcessingErrors.CropSizeNotSupportedForEncoder;
							} else {
								errorCode = VideoProcessingErrors.CropSizeNotSupportedForEncoder;
							}

						} else if (previousLine.contains("Unable to find a suitable output format for") && shellLine.contains("Invalid argument")) {

							fatalErrorFound = true;

							errorOutput.append(" ").append(previousLine);

							// The first time this gives the general error; if any error code is
							// already set, it reports an invalid extension instead.
							if (errorCode == 0) {
								errorCode = VideoProcessingErrors.VideoConversionGeneralError;
							} else {
								errorCode = VideoProcessingErrors.InvalidVideoExtension;
							}

						} else if (previousLine.contains("The specified picture size of") &&
								previousLine.contains("is not valid for") &&
								shellLine.contains("Valid sizes are")) {

							errorOutput.append(" ").append(previousLine);

							fatalErrorFound = true;

							// The first time, switch to x264 and retry; a repeat gives
							// CropSizeError, which shouldRetry still retries.
							if (errorCode != VideoProcessingErrors.CropSizeNotSupportedForEncoder) {
								errorCode = VideoProcessingErrors.CropSizeNotSupportedForEncoder;
								commandBuilder.useX264Codec();
							} else {
								errorCode = VideoProcessingErrors.CropSizeError;
							}

						} else if (shellLine.contains("w/h must be a multiple of 4")) {
							fatalErrorFound = true;

							if (errorCode != VideoProcessingErrors.CropSizeNotSupportedForEncoder) {
								errorCode = VideoProcessingErrors.CropSizeNotSupportedForEncoder;
								commandBuilder.useX264Codec();
							} else {
								errorCode = VideoProcessingErrors.CropSizeError;
							}

						} else if (shellLine.contains("Too many bits per frame requested")) {
							fatalErrorFound = true;

							// Only errorCode changes here; a repeat escalates to
							// NonConvertableVideo.
							if (errorCode != VideoProcessingErrors.VideoConversionErrorCopyAudioStream) {
								errorCode = VideoProcessingErrors.VideoConversionErrorCopyAudioStream;
							} else {
								errorCode = VideoProcessingErrors.NonConvertableVideo;
							}

						} else if ((shellLine.contains("Bitrate") && shellLine.contains("is extremely low")) ||
								shellLine.contains("bitrate too low for this video with these parameters") ||
								shellLine.contains("requested bitrate is too low")) {

							fatalErrorFound = true;
							// This code makes shouldRetry end the loop.
							errorCode = VideoProcessingErrors.SpecifiedVideoSizeTooLow;

						} else if (shellLine.contains("Error selecting an encoder for stream") &&
								previousLine.contains("Please choose an encoder manually")) {

							fatalErrorFound = true;
							errorCode = VideoProcessingErrors.VideoContainerNotSupported;
							// Switches to x264, aac and an mp4 container, and renames the output
							// to match.
							commandBuilder.useX264Codec();
							commandBuilder.setAudioCodec("aac");
							commandBuilder.setExtraArgs("mp4");
							changeOutputExtension("mp4");
						} else if (shellLine.contains("Invalid argument") && previousLine.contains("Requested output format") &&
								previousLine.contains("is not a suitable output format")) {
							fatalErrorFound = true;
							errorCode = VideoProcessingErrors.MultiPassEncodingExtensionError;
							commandBuilder.setExtraArgs("mp4");
							changeOutputExtension("mp4");
						}
					}
				}

			}

			// Updated after every line, including progress lines, so "previous" means the
			// immediately preceding line.
			previousLine = shellLine;
		}

		@Override
		public void processComplete(int exitValue) {
			// Clearing the process makes a later stop broadcast leave it alone.
			ffmpegProcess = null;
			exitCode = exitValue;
		}

		@Override
		public void onProcessStarted(Process process) {
			ffmpegProcess = process;
		}

		@Override
		public void processNotStartedCheck(boolean started) {
		}
	}

	protected boolean hasAacAudio(boolean forceAac) {
		// Always false when forceAac is false or no metadata or audio codec is known.
		return forceAac &&

				mediaMetaData != null &&
						// check if is aac encoded for ffmpeg native encoder
						mediaMetaData.AudioCodec != null &&
						mediaMetaData.AudioCodec.contains("aac");
	}
}
