/*
 * Builds Fresco image requests sized to the target view, and controllers that reuse the view's
 * current controller.
 */
package com.prilabex.once.common;

import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

/**
 * Fresco 加载图片的请求与控制器
 */
public class FrescoConfigConstants {

	/**
	 * 按控件大小缩放的图片请求
	 */
	public static ImageRequest getImageRequest(SimpleDraweeView view, String url) {
		// A null url becomes an empty Uri.
		ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url == null ? "" : url));
		// Resizing applies only once the view is laid out. Before that, width and height are 0 and
		// no resize options are set.
		if (view.getWidth() > 0 && view.getHeight() > 0) {
			builder.setResizeOptions(new ResizeOptions(view.getWidth(), view.getHeight()));
		}
		return builder.build();
	}

	public static DraweeController getDraweeController(ImageRequest request, SimpleDraweeView view) {
		// Passing the old controller lets Fresco reuse it for this view instead of building a new
		// one each time.
		return Fresco.newDraweeControllerBuilder()
				.setImageRequest(request)
				.setOldController(view.getController())
				.build();
	}
}
