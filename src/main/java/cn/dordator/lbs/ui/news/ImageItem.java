package cn.dordator.lbs.ui.news;

/**
 * 相册中的一张图片: 媒体库中的 id, 缩略图路径 (可为空) 及原图路径
 */
public class ImageItem {
	public String imageId;
	public String thumbnailPath;
	public String imagePath;
}
