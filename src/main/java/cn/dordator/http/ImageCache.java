package cn.dordator.http;

/**
 * 图片缓存
 */
public interface ImageCache {
}
