package cn.dordator.lbs.ui.news;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册 (媒体库中的一个 bucket) 及其图片, 最新的在前
 */
public class ImageBucket {
	public String bucketName;
	public int count;
	public List<ImageItem> imageList = new ArrayList<ImageItem>();
}
