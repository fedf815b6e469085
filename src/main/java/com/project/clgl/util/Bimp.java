package com.project.clgl.util;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 图片缓存：查看的图片和验收时选中的图片
 */
public class Bimp {
	/** Filled from the download threads, so the list is synchronized. */
	public static List<Bitmap> viewbitmaps = Collections.synchronizedList(new ArrayList<Bitmap>());
	public static ArrayList<ImageItem> tempSelectBitmap = new ArrayList<ImageItem>();
	public static int max = 0;
}
