/*
 * Describes a picture either by its media store id or by a Uri with a size; uri and bytes are
 * transient, so any Java serialization keeps only mediaId, width and height.
 */
package cn.dordator.lbs.entity.base;

import android.net.Uri;

/**
 * 图片：媒体库中的图片或给定地址的图片
 */
public class Image implements Identifiable<Long> {

	private static final long serialVersionUID = -4309409432519227367L;
	private long mediaId;
	private transient Uri uri;
	private int width;
	private int height;
	private transient byte[] bytes;

	public Image() {
	}

	/**
	 * The int casts truncate toward zero, e.g. 99.7f becomes 99.
	 */
	public Image(Uri uri, float width, float height) {
		this.uri = uri;
		this.width = (int) width;
		this.height = (int) height;
	}

	public Long getId() {
		return mediaId;
	}

	public long getMediaId() {
		return mediaId;
	}

	public void setMediaId(long mediaId) {
		this.mediaId = mediaId;
	}

	public Uri getUri() {
		return uri;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}
}
