/*
 * Draws the ImageView's bitmap as a circle. It scales the bitmap to cover the view, centers it
 * through a shader matrix, and paints a circle whose diameter is the view's shorter side through
 * that shader.
 */
package com.jalnovo.agent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：把图片居中裁剪后画成圆形
 */
public class CircleImageView extends ImageView {
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Matrix mMatrix = new Matrix();

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		// Drawables that are not bitmaps are drawn the ordinary, unclipped way.
		if (!(drawable instanceof BitmapDrawable)) {
			super.onDraw(canvas);
			return;
		}
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		int view_width = getWidth();
		int view_height = getHeight();
		// 按短边铺满，居中裁剪
		float scale = Math.max((float) view_width / bitmap.getWidth(), (float) view_height / bitmap.getHeight());
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate((view_width - bitmap.getWidth() * scale) / 2, (view_height - bitmap.getHeight() * scale) / 2);
		// CLAMP repeats the edge pixels wherever the circle reaches past the scaled bitmap.
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(mMatrix);
		mPaint.setShader(shader);
		canvas.drawCircle(view_width / 2f, view_height / 2f, Math.min(view_width, view_height) / 2f, mPaint);
	}
}
