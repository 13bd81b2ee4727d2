/*
 * Shows one image from a remote address or a local file path given in the launching intent, with
 * stepped zoom, drag-to-scroll, and saving to the image directory. onCreate wires the views, shows
 * the progress dialog and starts a worker thread that decodes the bitmap and posts message 2
 * (loaded) or 3 (failed) to the handler. On message 2, the handler builds the zoom ladder in
 * scales and shows the smallest level. The zoom buttons then move scaleIndex along that ladder,
 * and bitmapCache keeps each scaled copy of originalBitmap. Message 1, scheduled after each
 * interaction, hides the zoom controls again.
 */
package cn.dordator.android.component;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;
import android.widget.ZoomControls;

import app.util.io.IoUtils;

import cn.dordator.Log;
import cn.dordator.R;
import cn.dordator.service.AndroidService;

import com.google.inject.Inject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.activity.RoboActivity;

/**
 * A <code>Activity</code >
 * <ol>
 * <li><code>
 * IMAGE_SOURCE imageSource =  (IMAGE_SOURCE) getIntent().getExtras().getSerializable("intent_image_source")
 * </code></li>
 * <li><code>
 * String imageTarget = getIntent().getExtras().getString("intent_image_target")
 * </code></li>
 * </ol>
 */
public class ImageViewerActivity extends RoboActivity
{

    /**
     * Read from the "intent_image_source" extra and picks how the worker thread treats the
     * "intent_image_target" string.
     */
    public static enum IMAGE_SOURCE
    {
        URL, FILE_PATH;
    };

    @Inject
    AndroidService androidService;

    /**
     * Zoom factors in ascending order, ending at 1 (original size); null until message 2 has been
     * handled.
     */
    private List<BigDecimal> scales;
    private Bitmap originalBitmap;
    /**
     * Keyed by zoom factor, so revisiting a level reuses its bitmap instead of scaling again;
     * entries are never removed.
     */
    private Map<BigDecimal, Bitmap> bitmapCache = new HashMap<BigDecimal, Bitmap>();
    private ImageView imageView;
    private ZoomControls zoomControls;
    private ScrollView scrollView;
    /**
     * Position in scales of the level currently shown.
     */
    private int scaleIndex;
    private int lastTouchX;
    private int lastTouchY;
    /**
     * Set in onDestroy so that messages still queued, such as a late load result or hide timer, no
     * longer touch views.
     */
    private boolean destroyed;

    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (destroyed)
            {
                return;
            }
            switch (msg.what)
            {
            // Hide timer, scheduled 2000 ms after the last touch or zoom click.
            case 1:
                if (zoomControls.isShown())
                {
                    zoomControls.hide();
                }
                break;
            // Runs on the main thread after the worker stored originalBitmap, so the container
            // already has its measured size here.
            case 2:
            {
                dismissDialog(0);
                View container = findViewById(R.id.image_container);
                int maxH = container.getHeight();
                int maxW = container.getWidth();
                int imageH = originalBitmap.getHeight();
                int imageW = originalBitmap.getWidth();
                // Upper bound on the number of zoom steps below the original size.
                int maxLevel = 3;

                BigDecimal max = new BigDecimal(1);
                BigDecimal min = new BigDecimal(maxLevel);
                BigDecimal scaleBase = new BigDecimal(1);
                BigDecimal scale_step = null;
                List<BigDecimal> scales = new ArrayList<BigDecimal>();

                // Only an image larger than the container in both dimensions gets levels below 1;
                // otherwise scales is just [1] and both zoom buttons end up disabled.
                if (maxH < imageH && maxW < imageW)
                {
                    // The larger of the two ratios, so the smallest level fills the container in
                    // at least one dimension.
                    double scaleMin = Math.max((double) maxH / (double) originalBitmap.getHeight(), (double) maxW
                            / (double) originalBitmap.getWidth());
                    // 最小的缩放级别是能够放的下的缩放大小
                    scaleBase = new BigDecimal(scaleMin);
                    // 合适的缩放的步长, 被整除，减出来的结果就是步长
                    int maxLevelTemp = min.intValue();
                    // Tries 3, then 2, then 1 steps, keeping the first count whose step (1 -
                    // scaleBase) / count is at least 0.15. Example: 480x800 container, 960x1600
                    // image gives scaleBase 0.5, and 3 steps give 0.1666667, so scales become 0.5,
                    // 0.6666667, 0.8333334, 1. If no count qualifies, the loop ends with min at 1.
                    while (maxLevelTemp > 0)
                    {
                        min = new BigDecimal(maxLevelTemp);
                        // 步长
                        scale_step = max.subtract(scaleBase).divide(min, 7, BigDecimal.ROUND_HALF_UP);
                        // 步长不应该过短，否则用户无法感受到缩放级别的变化
                        if (scale_step.floatValue() >= 0.15f)
                        {
                            // min就是规定的最大缩放级别
                            break;
                        }
                        maxLevelTemp--;
                    }
                    // Levels start at scaleBase and rise by scale_step; the final 1 is appended
                    // separately.
                    for (int i = 0; i < min.intValue(); i++)
                    {
                        scales.add(scale_step.multiply(new BigDecimal(i)).add(scaleBase));
                    }
                }
                // 最大缩放级别，这个原始的级别
                scales.add(new BigDecimal(1));

                ImageViewerActivity.this.scales = scales;

                // The view opens at the smallest level.
                BigDecimal scale = scales.get(0);
                if (!bitmapCache.containsKey(scale))
                {
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale.floatValue(), scale.floatValue());
                    Bitmap scalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(),
                            originalBitmap.getHeight(), matrix, true);
                    bitmapCache.put(scale, scalBitmap);
                }
                scaleIndex = scales.indexOf(scale);

                zoomControls.setIsZoomInEnabled(scaleIndex < ImageViewerActivity.this.scales.size() - 1);
                zoomControls.setIsZoomOutEnabled(scaleIndex > 0);

                imageView.setImageBitmap(bitmapCache.get(scale));
                break;
            }
            // Load failure: drop the progress dialog, show an error toast and close the activity.
            case 3:
                dismissDialog(0);
                Toast.makeText(ImageViewerActivity.this, "加载图片失败", Toast.LENGTH_LONG).show();
                finish();
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer);
        zoomControls = (ZoomControls) findViewById(R.id.zoom_controls);
        imageView = (ImageView) findViewById(R.id.image_view);
        scrollView = (ScrollView) findViewById(R.id.first_scroll_view);
        final ImageViewerActivity mActivity = this;
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                FileOutputStream out = null;
                try
                {
                    // The name is a random long, so repeated saves write separate files rather
                    // than overwriting.
                    File destFile = new File(androidService.getImageDir(), (long) (Math.random() * System
                            .currentTimeMillis()) + ".png");
                    out = new FileOutputStream(destFile);
                    // Writes the unscaled bitmap, whatever zoom level is shown.
                    originalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    Toast.makeText(mActivity, "图片保存成功(" + destFile.getAbsolutePath() + ")", Toast.LENGTH_SHORT).show();
                }
                catch (FileNotFoundException e)
                {
                    Log.error(getClass().getName(), "save image error!", e);
                    Toast.makeText(mActivity, "图片保存失败", Toast.LENGTH_SHORT).show();
                }
                finally
                {
                    if (out != null)
                    {
                        try
                        {
                            out.close();
                        }
                        catch (IOException e)
                        {

                        }
                    }
                }
            }
        });

        imageView.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Cancelling any pending hide before rescheduling keeps the controls visible until
                // 2000 ms after the latest interaction.
                handler.removeMessages(1);
                if (!zoomControls.isShown())
                {
                    zoomControls.show();
                }
                handler.sendEmptyMessageDelayed(1, 2000);

                switch (event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are used because the image view itself moves as the
                    // scroll view scrolls.
                    lastTouchX = (int) event.getRawX();
                    lastTouchY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int currentX = (int) event.getRawX();
                    int currentY = (int) event.getRawY();
                    // Last minus current moves the content with the finger, for example a 30 px
                    // drag to the right scrolls by -30; the case then falls into default, which
                    // only breaks.
                    scrollView.scrollBy(lastTouchX - currentX, lastTouchY - currentY);
                    lastTouchX = currentX;
                    lastTouchY = currentY;
                default:
                    break;
                }
                return true;
            }
        });
        zoomControls.setOnZoomInClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                handler.removeMessages(1);
                if (!zoomControls.isShown())
                {
                    zoomControls.show();
                }
                handler.sendEmptyMessageDelayed(1, 2000);

                // On the top level (the original size) the click only refreshes the hide timer.
                if (scaleIndex < scales.size() - 1)
                {
                    BigDecimal scale = scales.get(scaleIndex + 1);
                    if (!bitmapCache.containsKey(scale))
                    {
                        Matrix matrix = new Matrix();
                        matrix.postScale(scale.floatValue(), scale.floatValue());
                        Bitmap scalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(),
                                originalBitmap.getHeight(), matrix, true);
                        bitmapCache.put(scale, scalBitmap);
                    }
                    scaleIndex = scales.indexOf(scale);

                    zoomControls.setIsZoomInEnabled(scaleIndex < scales.size() - 1);
                    zoomControls.setIsZoomOutEnabled(scaleIndex > 0);

                    imageView.setImageBitmap(bitmapCache.get(scale));
                }
            }
        });
        zoomControls.setOnZoomOutClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                handler.removeMessages(1);
                if (!zoomControls.isShown())
                {
                    zoomControls.show();
                }
                handler.sendEmptyMessageDelayed(1, 2000);

                // On the smallest level the click only refreshes the hide timer.
                if (scaleIndex > 0)
                {
                    BigDecimal scale = scales.get(scaleIndex - 1);
                    if (!bitmapCache.containsKey(scale))
                    {
                        Matrix matrix = new Matrix();
                        matrix.postScale(scale.floatValue(), scale.floatValue());
                        Bitmap scalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(),
                                originalBitmap.getHeight(), matrix, true);
                        bitmapCache.put(scale, scalBitmap);
                    }
                    scaleIndex = scales.indexOf(scale);

                    zoomControls.setIsZoomInEnabled(scaleIndex < scales.size() - 1);
                    zoomControls.setIsZoomOutEnabled(scaleIndex > 0);

                    imageView.setImageBitmap(bitmapCache.get(scale));
                }
            }
        });

        // The controls stay hidden until the first touch or zoom click; the progress dialog covers
        // the load.
        zoomControls.hide();
        showDialog(0);

        // Downloading and decoding happen off the main thread; results reach the UI only through
        // the handler.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Bundle bundle = getIntent().getExtras();
                    IMAGE_SOURCE imageSource = (IMAGE_SOURCE) bundle.getSerializable("intent_image_source");

                    Bitmap bitmap = null;
                    switch (imageSource)
                    {
                    case URL:
                    {
                        // A fixed file name in the cache directory, so each download overwrites
                        // the previous one.
                        File tempFile = new File(getCacheDir(), ImageViewerActivity.this.getClass().getSimpleName() + "_temp_image_file");
                        IoUtils.copyUrlToFile(new URL(bundle.getString("intent_image_target")), tempFile);
                        bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
                        break;
                    }
                    case FILE_PATH:
                        bitmap = BitmapFactory.decodeFile(bundle.getString("intent_image_target"));
                        break;
                    default:
                        // Any exception thrown while reading extras, downloading or decoding is
                        // caught below and ends in message 3.
                        throw new Exception("not support IMAGE_SOURCE:\t" + imageSource);
                    }
                    originalBitmap = bitmap;
                    // A file that does not decode gives no bitmap and counts as a failed load.
                    handler.sendEmptyMessage(bitmap == null ? 3 : 2);
                }
                catch (Exception e)
                {
                    Log.error(getClass().getName(), "createBitmap error!", e);
                    handler.sendEmptyMessage(3);
                }
            }
        }).start();

    }

    @Override
    protected void onDestroy()
    {
        // The flag is set before the superclass teardown so the handler sees it for every message
        // delivered afterwards.
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
        // Dialog 0 is the non-cancelable loading spinner shown in onCreate and dismissed by
        // messages 2 and 3; other ids yield null.
        case 0:
            ProgressDialog pDialog = new ProgressDialog(this);
            pDialog.setMessage("正在加载图片...");
            pDialog.setCancelable(false);
            pDialog.setIndeterminate(true);
            dialog = pDialog;
            break;
        default:
            break;
        }
        return dialog;
    }

}
