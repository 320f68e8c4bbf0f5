/*
 * Picasso request handler that makes thumbnail bitmaps for video files. Picasso calls
 * canHandleRequest to claim URIs whose scheme is "video", then calls load, which builds a
 * thumbnail from the URI's path.
 */
package net.meltetro.util;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

public class VideoRequestHandler extends RequestHandler {

	/**
	 * Compared case-sensitively with the request scheme. Because the field is public and
	 * non-final, callers can change which scheme is claimed.
	 */
	public String SCHEME_VIDEO = "video";
	
	@Override
	public boolean canHandleRequest(Request data) {
		String scheme = data.uri.getScheme();
		return (SCHEME_VIDEO.equals(scheme));
	}

	@Override
	public Result load(Request request, int networkPolicy) throws IOException {
		// Only the URI path is used, so it must name a readable local file. A null bitmap becomes
		// an IOException, which Picasso reports as a failed load.
		Bitmap bm = ThumbnailUtils.createVideoThumbnail(request.uri.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
		if (bm == null) {
			throw new IOException("Cannot create video thumbnail for " + request.uri);
		}
		return new Result(bm, Picasso.LoadedFrom.DISK);
	}

}
