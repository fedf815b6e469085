/*
 * One chosen photo, known only by the path of its cached copy.
 */
package com.project.clgl.util;

/**
 * 一张选中的图片：文件路径
 */
public class ImageItem {
	public String imagePath;
}
