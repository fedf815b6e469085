package com.project.clgl.util;

import android.graphics.Bitmap;

/**
 * 一张选中的图片：文件路径和位图
 */
public class ImageItem {
	public String imagePath;
	public Bitmap bitmap;
}
