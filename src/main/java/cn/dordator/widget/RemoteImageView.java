/*
 * An ImageView that shows a bitmap fetched by URL through the app-wide LazyImageLoader, with a
 * placeholder until it arrives. setImageRemote records the latest url and either uses a bitmap the
 * loader returns at once or waits for loaderCallback. The callback applies a result only if its
 * url still equals the latest one, so a late image for an older request never overwrites a newer
 * one. The loading flag and the optional listener follow every outcome.
 */
package cn.dordator.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.dordator.Application;
import cn.dordator.R;
import cn.dordator.http.LazyImageLoader;

public class RemoteImageView extends ImageView{
	public interface OnImageLoadListener{
		void onImageLoad(RemoteImageView view,String url,Bitmap bitmap);
	}
	OnImageLoadListener listener;
	private Drawable placeholder;
	public RemoteImageView(Context context) {
		super(context);
		final RemoteImageView view=this;
		loaderCallback=new LazyImageLoader.ImageLoaderCallback() {
			@Override
			public void imageLoaded(String url, Bitmap bitmap) {
				if (view.url.equals(url)) {
					view.setImageBitmap(bitmap);
					loading=false;
					if(listener!=null){
						listener.onImageLoad(view, url, bitmap);
					}
				}
			}
		};
		// Starting url at "" keeps the callback's equals check from hitting null before any
		// request.
		url = "";
		placeholder=getResources().getDrawable(R.drawable.noimg);
	}
	public RemoteImageView(Context context,AttributeSet attrs){
		this(context, attrs,0);
	}
	public RemoteImageView(Context context,AttributeSet attrs,int defStyle){
		super(context, attrs,defStyle);
		final RemoteImageView view=this;
		loaderCallback=new LazyImageLoader.ImageLoaderCallback() {
			@Override
			public void imageLoaded(String url, Bitmap bitmap) {
				if (view.url.equals(url)) {
					view.setImageBitmap(bitmap);
					loading=false;
					if(listener!=null){
						listener.onImageLoad(view, url, bitmap);
					}
				}
			}
		};
		url = "";
		
		// The noimg styleable attribute can override the placeholder; without it the noimg
		// drawable is used, as in the one-argument constructor.
		TypedArray typedArray=context.obtainStyledAttributes(attrs, R.styleable.RemoteImageView,defStyle, 0);
		placeholder=typedArray.getDrawable(R.styleable.RemoteImageView_noimg);
		
		if(placeholder==null){
			placeholder=getResources().getDrawable(R.drawable.noimg);
		}
		typedArray.recycle();
	}
	boolean loading=false;
	public void setOnImageLoadListener(OnImageLoadListener listener){
		this.listener=listener;
	}
	public void setImageRemote(String url) {
		// An empty or null url clears the request, shows the placeholder, and still notifies the
		// listener, with a null bitmap.
		if(TextUtils.isEmpty(url)){
			RemoteImageView.this.url="";
			loading=false;
			setImageDrawable(placeholder);
			if(listener!=null){
				listener.onImageLoad(RemoteImageView.this, url, null);
			}
		}else{
			RemoteImageView.this.url=url;
			loading=true;
			Bitmap bitmap = Application.imageLoader.loadImage(url,
					loaderCallback);
			// A non-null return is a bitmap ready now. Otherwise the placeholder shows and loading
			// stays true until loaderCallback delivers a matching url.
			if (bitmap != null) {
				setImageBitmap(bitmap);
				loading=false;
				if(listener!=null){
					listener.onImageLoad(RemoteImageView.this, url, bitmap);
				}
			} else {
				setImageDrawable(placeholder);
			}
		}
		
		
	}
	private String url;
	private LazyImageLoader.ImageLoaderCallback loaderCallback;
	
	public final boolean isLoading(){
		return loading;
	}
	public void setNoimg(int id){
		placeholder=getResources().getDrawable(id);
	}
}
