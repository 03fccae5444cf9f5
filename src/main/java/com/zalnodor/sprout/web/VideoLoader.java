/*
 * Downloads one video over HTTP as parallel byte ranges, saves each range to a numbered part file
 * under external storage, then joins the parts into a single output file and tells a listener.
 * downloadAsync sizes the split, cancels any earlier tasks and starts one AsyncTask per range.
 * Each task retries its range, and on success its onPostExecute bumps a shared counter on the main
 * thread. When every range has arrived, the join runnable is posted, appends the parts in index
 * order, deletes them and reports the path. All state lives in one singleton, so a new
 * downloadAsync replaces the previous URL, split and tasks.
 */
package com.zalnodor.sprout.web;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;

import com.zalnodor.sprout.helpers.InstantLog;
import com.zalnodor.sprout.helpers.Profiler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class VideoLoader {
	private static final String OUTPUT_FILE_NAME = "loaded.mp4";
	private static VideoLoader mInstance;
	private final InstantLog mLog = new InstantLog("VideoLoader");
	private long mChunkSize;
	private int mThreads = 10;
	private int mCompletedCount = 0;
	private List<BufferingTask> mBufferingThreads;
	private Handler mHandler;
	private static final int MAX_THREADS = 6;
	private static final String FILE_FORMAT = "part%d.dat";
	private String mUrl;
	private static final long MAX_CHUNK_SIZE = 1024 * 1024;
	private VideoLoadedListener mVideoLoadedListener;
	private Profiler mProfiler = new Profiler();
	private Boolean mDownloadComplete;

	private VideoLoader() {
		mLog.i("Video loader is constructed");
		// A Handler built with no Looper argument binds to the constructing thread's Looper, so
		// the first getInstance call must happen on a thread that has one.
		mHandler = new Handler();
		mBufferingThreads = new ArrayList<VideoLoader.BufferingTask>();
	}

	/**
	 * Lazy creation with no synchronization.
	 */
	public static VideoLoader getInstance() {
		if (mInstance == null)
			mInstance = new VideoLoader();
		return mInstance;
	}

	public void setVideoLoadedListener(VideoLoadedListener l) {
		mVideoLoadedListener = l;
	}

	public void downloadAsync(String url, long fileSize) {
		mLog.d("Downloading url: [%s] size %d", url, fileSize);
		mUrl = url;
		mDownloadComplete = false;
		// At least one thread, so files smaller than one chunk still load
		mThreads = Math.max(1, Math.min(MAX_THREADS,
				(int) Math.round(Math.floor(fileSize * 1.0 / MAX_CHUNK_SIZE))));
		// Integer division leaves a remainder, and the last task's open-ended range takes it: for
		// 10,000,001 bytes, floor(9.54) caps at 6 threads and a 1,666,666-byte chunk, so the last
		// range starts at 8,333,330 and carries 1,666,671 bytes.
		mChunkSize = fileSize / mThreads;
		mLog.d("Threads count: %d, chunk size: %d", mThreads, mChunkSize);

		// Cancelled AsyncTasks get onCancelled instead of onPostExecute, so old tasks cannot bump
		// the counter that is reset next.
		cancelAll();
		mCompletedCount = 0;

		// Start downloading
		mProfiler.start();

		for (int i = 0; i < mThreads; ++i) {
			BufferingTask task = new BufferingTask();
			mBufferingThreads.add(task);
			task.execute(i);
		}
	}

	public void cancelAll() {
		mLog.w("Cancelling all tasks");
		for (BufferingTask task : mBufferingThreads) {
			// Passing true interrupts the worker thread, and the retry and read loops also poll
			// isCancelled to stop.
			Boolean success = task.cancel(true);
			mLog.w("Cancelling thread [%d]: %b", task.getNumber(), success);
		}
		mBufferingThreads.clear();
	}

	/**
	 * Null until the first downloadAsync, false while downloading, and true only after the join
	 * succeeds.
	 */
	public Boolean isDownloadComplete() {
		return mDownloadComplete;
	}

	public String getOutputPath() {
		return new File(getCacheDir(), OUTPUT_FILE_NAME).getAbsolutePath();
	}

	private class BufferingTask extends AsyncTask<Integer, Void, Void> {
		private int mNumber;
		private int ATTEMPTS_COUNT = 5;
		private Boolean mLoaded = false;

		public int getNumber() {
			return mNumber;
		}

		@Override
		protected Void doInBackground(Integer... params) {
			// Until this runs, getNumber returns 0, which cancelAll may log.
			mNumber = params[0];

			Boolean success = false;
			int attempts = 0;
			// Up to five attempts. Each retry opens a new connection and rewrites the part file
			// from the start, because FileOutputStream truncates it.
			while (!success && attempts < ATTEMPTS_COUNT && !isCancelled()) {
				attempts++;
				try {
					downloadChunk();
					success = true;
				} catch (Exception e) {
					mLog.e("Error while downloading chunk " + mNumber + " - "
							+ attempts, e);
				}
			}

			// A cancelled task reports nothing: its loader may already serve a new download
			if (!success && !isCancelled()) {
				onError("Could not download chunk: " + mNumber);
			}
			// Read later on the main thread by onPostExecute.
			mLoaded = success;

			mLog.i("Thread " + mNumber + " is over");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A failing task has already called onError from doInBackground, so the listener
			// receives that call on the worker thread, and the task is not counted.
			if (mLoaded)
				VideoLoader.this.onChunkLoaded();
		}

		private void downloadChunk() throws IOException {
			URL url = new URL(mUrl);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			// Ranges are inclusive. With a 1,100,000-byte chunk, task 1 sends
			// "bytes=1100000-2199999", and the last task sends only its start offset.
			connection
					.addRequestProperty(
							"Range",
							mNumber == mThreads - 1 ? String.format(
									"bytes=%d-", mNumber * mChunkSize)
									: String.format("bytes=%d-%d", mNumber
											* mChunkSize, (mNumber + 1)
											* mChunkSize - 1));
			connection.connect();

			try {
				InputStream is = connection.getInputStream();
				int contentLength = connection.getContentLength();

				mLog.i("Chunk [%d] content length: %d", mNumber, contentLength);
				// An unknown length leaves nothing to check the read against, so it is raised as a
				// failure and retried.
				if (contentLength < 0)
					throw new IOException();

				saveStream(is, contentLength);
			} finally {
				connection.disconnect();
			}
		}

		private void saveStream(InputStream is, int contentLength)
				throws IOException {
			File chunkFile = getChunkFile(mNumber);
			FileOutputStream out = new FileOutputStream(chunkFile);
			try {
				final int BUF_SIZE = 1024;
				byte buff[] = new byte[BUF_SIZE];
				int readCount = 0;
				int totalRead = 0;
				// A cancel stops the loop early, and the short total then fails the length check
				// below.
				while (!isCancelled() && (readCount = is.read(buff, 0, buff.length)) != -1) {
					totalRead += readCount;
					out.write(buff, 0, readCount);
					out.flush();
				}
				is.close();
				// A mismatch throws, so the retry loop in doInBackground tries the range again.
				if (totalRead != contentLength)
					throw new IOException("Only read " + totalRead
							+ " bytes; Expected " + contentLength + " bytes");
				out.flush();
			} finally {
				out.close();
			}
		}
	}

	/**
	 * Runs on the main thread from onPostExecute, so the counter needs no locking. Cancelled and
	 * failed tasks never reach here.
	 */
	private void onChunkLoaded() {
		mCompletedCount++;
		// Equality with mThreads means every range has arrived. The join is posted to the handler
		// rather than run inside this callback.
		if (mCompletedCount == mThreads) {
			mHandler.post(mJoinFiles);
		}
	}

	private Runnable mJoinFiles = new Runnable() {
		private File getResultFile() {
			// Any old output is removed and an empty file created, since the loop below only
			// appends.
			File result = new File(getCacheDir(), OUTPUT_FILE_NAME);
			if (result.exists())
				result.delete();
			try {
				result.createNewFile();
			} catch (IOException e) {
				result = null;
				e.printStackTrace();
			}

			return result;
		}

		@Override
		public void run() {
			mLog.i("All files are ready");
			File resultFile = getResultFile();
			if (resultFile != null) {
				FileInputStream is = null;
				FileOutputStream out = null;
				File chunkFile = null;
				for (int i = 0; i < mThreads; ++i) {
					chunkFile = getChunkFile(i);
					try {
						// Taken before this chunk is appended, so the log shows the size before
						// the append.
						long outFileSize = resultFile.length();
						is = new FileInputStream(chunkFile);
						// Opens in append mode. copyTo closes both streams after each chunk.
						out = new FileOutputStream(resultFile, true);
						copyTo(is, out);
						chunkFile.delete();
						mLog.d("Appending chunk %d: file is %d bytes", i,
								outFileSize);
					} catch (IOException e) {
						mLog.e("Error while appending chunk " + i, e);
						VideoLoader.this
								.onError("Error while joining downloaded file");
						return;
					}
				}
				mLog.i("Video is downloaded and ready (%d bytes)",
						resultFile.length());
				mLog.i("Video path: %s", resultFile.getAbsolutePath());
				// Set before the listener runs, so isDownloadComplete already reads true inside
				// onVideoLoaded.
				mDownloadComplete = true;
				onVideoLoaded(resultFile.getAbsolutePath());
			} else {
				onError("Error while creating local video file");
			}
		}
	};

	private File mCacheDir = null;

	private File getCacheDir() {
		if (mCacheDir == null) {
			// Cached after the first call, but mkdirs is still repeated on every call.
			mCacheDir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/sprout/");
		}
		// The chunk and output files are written into it, so it must exist on storage
		mCacheDir.mkdirs();
		return mCacheDir;
	}

	private File getChunkFile(int chunkNumber) {
		return new File(getCacheDir(),
				String.format(FILE_FORMAT, chunkNumber));
	}

	private void copyTo(InputStream from, OutputStream to) throws IOException {
		try {
			// Both streams are closed only when copying ends without an exception.
			byte[] buff = new byte[8192];
			int numChars;
			while ((numChars = from.read(buff, 0, buff.length)) != -1) {
				to.write(buff, 0, numChars);
				to.flush();
			}
			from.close();
			to.close();
		} catch (IOException e) {
			mLog.e("Error while writing to stream", e);
			throw e;
		}
	}

	//
	// VIDEO LOADED LISTENER
	//

	public interface VideoLoadedListener {
		public void onVideoLoaded(String path);

		public void onError(String message);
	}

	private void onVideoLoaded(String path) {
		mProfiler.stop();
		mLog.i("Download complete (%d ms)", mProfiler.getTimespan());
		if (mVideoLoadedListener != null)
			mVideoLoadedListener.onVideoLoaded(path);
	}

	/**
	 * Each failing task calls this, so one download can report several errors.
	 */
	private void onError(String message) {
		mProfiler.stop();
		mLog.i("Download failed (%d ms)", mProfiler.getTimespan());
		if (mVideoLoadedListener != null)
			mVideoLoadedListener.onError(message);
	}

}
