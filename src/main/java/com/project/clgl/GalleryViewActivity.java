/*
 * Shows one bitmap from the shared Bimp.viewbitmaps list full screen, scaled to fit, with a bare
 * ImageView as its whole content.
 */
package com.project.clgl;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.project.clgl.util.Bimp;

/**
 * 查看大图：显示Bimp.viewbitmaps中序号为"ID"的图片，返回键关闭
 */
public class GalleryViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// A missing ID extra shows entry 0, and an index past the list's end throws.
		image.setImageBitmap(Bimp.viewbitmaps.get(getIntent().getIntExtra("ID", 0)));
		setContentView(image);
	}
}
