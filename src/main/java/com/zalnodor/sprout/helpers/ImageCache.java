/*
 * A disk cache for bitmaps under a fixed directory on external storage, keyed by URL. Creating an
 * instance prepares the directory and clears it when it is older than a day. save compresses a
 * bitmap into the URL's file, and load decodes it back. File names come from the URL's hash code
 * plus the format name, so save and load must get the same URL string.
 */
package com.zalnodor.sprout.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCache {
	
    /**
     * Static, so each new instance repoints every instance at the directory it resolves.
     */
    private static File mRootDir;
    /**
     * Passed to compress as the quality hint; PNG is lossless and ignores it.
     */
    private int cachedImageQuality = 75;
    private Bitmap.CompressFormat compressedImageFormat = Bitmap.CompressFormat.PNG;

    private static InstantLog mLog = new InstantLog("Sprout ImageCache", true);
	
	public ImageCache() {
		String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		String rootDirName = sdPath + "/Android/data/com.zalnodor.sprout/cache/";
		mRootDir = new File(rootDirName);
		
		// lastModified gives 0 for a missing directory, making dt large, so the exists() check
		// below is what guards the wipe.
		long dt = System.currentTimeMillis() - mRootDir.lastModified();
		// 24*60*60*1000 = 86,400,000 ms, one day, measured from the directory's last change.
		// Example: last entry written 25 hours ago gives dt of 90,000,000, which is above the
		// limit, so the cache is wiped.
		if(mRootDir.exists() && dt > 24 * 60 * 60 * 1000) {
			// drop cache directory
			Log.i("Cache directory should be updated");
			for(File file : mRootDir.listFiles()) {
				file.delete();
			}
			mRootDir.delete();
		}
		// Creates the directory on first run or after the wipe; it has no effect when the
		// directory already exists.
		mRootDir.mkdirs();
		
		mLog.d("Cache directory: [%s]", mRootDir.getAbsolutePath());
	}
	
	public void save(String url, Bitmap image) {
		File out = getEntryFile(url);
		try {
			// Errors are logged and swallowed, so a caller cannot tell that a save failed.
			out.createNewFile();
			BufferedOutputStream ostream = new BufferedOutputStream(new FileOutputStream(out));
			writeValueToDisk(ostream, image);
			ostream.close();
		} catch (FileNotFoundException e) {
			mLog.e(e);
		} catch (IOException e) {
			mLog.e(e);
		}
	}
	
	public Boolean exists(String url) {
		File in = getEntryFile(url);
		// A zero-length file counts as missing, so an empty entry is never handed to the decoder.
		return in.exists() && in.length() != 0;
	}
	
	public Bitmap load(String url) {
		File in = getEntryFile(url);
		if (exists(url)) {
			mLog.d("Cache file for image [%s] is found", url);
			return readValueFromDisk(in);
		} else {
			mLog.w("Cache file '%s' for key '%s' is not found", in.getAbsolutePath(), url);
			return null;
		}
	}
	
	private File getEntryFile(String url) {
		return new File(mRootDir, generateFileName(url));
	}
	
	/**
	 * Example: a hash code of 255 gives "ff.PNG", and a negative hash code such as -1 gives
	 * "ffffffff.PNG". URLs with equal hash codes map to one file.
	 */
	private String generateFileName(String url) {
		return Integer.toHexString(url.hashCode()) + "." + compressedImageFormat.name();
	}
	
	private Bitmap readValueFromDisk(File file) {
		Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
		// bm is null when decoding fails, and that null is returned to load's caller.
		mLog.i(String.format("Reading image file '%s' : %s", file.getAbsoluteFile(), (bm != null ? "OK" : "No bitmap read!!" )));
		return bm;
	}
	
	private void writeValueToDisk(BufferedOutputStream ostream, Bitmap image) {
		image.compress(compressedImageFormat, cachedImageQuality, ostream);
	}
}
