/*
 * Fetches images by URL and keeps them in a single static ImageCache. Both getImage and
 * prepareImage look in the cache first, download on a miss, and save only a bitmap that decoded.
 * downloadImage gets the bytes through readFile, which uses the pooled client from
 * ConnectionManager, and httpEntityToByteArray buffers the response body, stopping early if the
 * thread is interrupted.
 */
package com.zalnodor.sprout.web;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalnodor.sprout.helpers.ImageCache;
import com.zalnodor.sprout.helpers.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

public class ImageLoader {
	
	private static final ImageCache mImageCache = new ImageCache();
	
	/**
	 * Returns null when the image is neither cached nor downloadable; a failed download is not
	 * cached, so the next call tries again.
	 */
	public static Bitmap getImage(String thumbUrl) {
		Bitmap bitmap = mImageCache.load(thumbUrl);
		if (bitmap == null) {
			Log.i("Image '%s' is not cached, downloading", thumbUrl);
			bitmap = ImageLoader.downloadImage(thumbUrl);
			if (bitmap != null) {
				mImageCache.save(thumbUrl, bitmap);
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Fills the cache without handing back the bitmap; true means the image is now cached, false
	 * means a null URL or a failed download.
	 */
	public static Boolean prepareImage(String imageUrl) {
		if (imageUrl == null)
			return false;

		Bitmap itemImage = mImageCache.load(imageUrl);
		if (itemImage == null) {
			Log.i("Image '%s' is not cached, downloading", imageUrl);
			itemImage = ImageLoader.downloadImage(imageUrl);
			if (itemImage == null) {
				Log.w("Cannot download image at '%s'", imageUrl);
				return false;
			} else {
				mImageCache.save(imageUrl, itemImage);
			}
		}
		
		return true;
	}
	
	/**
	 * IO errors are logged and swallowed, so callers see only null; BitmapFactory also returns
	 * null for bytes it cannot decode.
	 */
	private static Bitmap downloadImage(String imageUrl) {
		Bitmap bitmap = null;
		
		if (imageUrl != null) {
			byte[] bytes = null;
			try {
				bytes = readFile(imageUrl);
			} catch (IOException e) {
				Log.e(String.format("Error while downloading image: [%s]", imageUrl), e);
			}
			if (bytes != null)
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
		
		return bitmap;
	}
	
	private static byte[] readFile(String url) throws IOException {
		byte[] contentBytes;
		
		if (url == null) {
			contentBytes = new byte[0];
		} else {
			DefaultHttpClient httpClient = ConnectionManager.getConnection();
			HttpGet httpGet = new HttpGet(url);
			// The response status is not checked; whatever body comes back is passed to the
			// decoder.
			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity httpEntity = response.getEntity();
			
			contentBytes = null;
			if (httpEntity != null) {
				try {
					contentBytes = ImageLoader.httpEntityToByteArray(httpEntity);
				} catch (InterruptedIOException interruptIo) {
					// Aborting drops the underlying connection; the rethrown
					// InterruptedIOException is an IOException, so downloadImage catches and logs
					// it.
					httpGet.abort();
					Log.e("Cannot download image", interruptIo);
					throw interruptIo;
				} finally {
					// Runs on every path so the entity's stream is finished and its pooled
					// connection can be released.
					httpEntity.consumeContent();
				}
			}
		}
		
		return contentBytes;
	}
	
	/**
	 * Converts HttpEntity to array of bytes
	 * @param entity
	 * @return Bytes that contained in supplied entity
	 * @throws IOException 
	 */
	private static byte[] httpEntityToByteArray(final HttpEntity entity) throws IOException {
		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}
		
		InputStream instream = entity.getContent();
		byte[] result;
		if (instream == null) {
			result = new byte[0];
		} else {
			// A Java array cannot hold more than Integer.MAX_VALUE elements, so longer bodies are
			// refused before the cast below.
			if (entity.getContentLength() > Integer.MAX_VALUE) {
				throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
			}
			
			// getContentLength is negative when the length is unknown; 4096 is then only the
			// starting capacity, and the buffer grows as bytes are appended. Example: a declared
			// length of 10000 sizes the buffer at 10000, and reads fill it at most 4096 bytes at a
			// time.
			int i = (int)entity.getContentLength();
			if (i < 0) {
				i = 4096;
			}
			
			ByteArrayBuffer buffer = new ByteArrayBuffer(i);
			try {
				byte[] tmp = new byte[4096];
				int l;
				while ((l = instream.read(tmp)) != -1) {
					// Thread.interrupted also clears the flag; it lets a cancelled task stop
					// between reads, and the exception reaches the abort handling in readFile.
					if (Thread.interrupted()) {
						throw new InterruptedIOException("File download process was canceled");
					}
					
					buffer.append(tmp, 0, l);
				}
			} finally {
				instream.close();
			}
			result = buffer.toByteArray();
		}
		
		return result;
	}
}
