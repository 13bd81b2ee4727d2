/*
 * Collects a text comment, a star rating, an optional price and an optional picture, and submits
 * them together as one parameter map. onCreate reads the target id and the price flag from the
 * query parameters and hides the price row when pricing is off. onRatingChanged keeps a word label
 * in step with the stars. doImage and onActivityResult share request codes 1 (camera) and 2
 * (gallery) and leave a Base64 JPEG in imageBase64, which doPost adds to the map when present. On
 * a zero status, onResult returns RESULT_OK with the order id and closes the screen.
 */
package cn.dordator.lbs.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import android.util.Base64;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.ui.base.aj.BaseActivity;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * The older version's comment form, on the version's BaseActivity: the layout, views and URI
 * parameters are read in onCreate, and the comment goes to shop/post_comment through Q.ajax.
 */
public class PostCommentActivity extends BaseActivity implements RatingBar.OnRatingBarChangeListener {
    /**
     * Indexed by the rounded star count minus one, so the five labels match ratings 1 through 5.
     */
    private static final String[] scoreLabels = {"很差", "较差", "一般", "较好", "很好"};

    private long itemId;

    private boolean hasPrice;

    private TextView scoreView;

    private RatingBar ratingBar;

    private ImageView pictureView;

    private AlertDialog imageDialog;

    /**
     * Stays null until a picture is encoded; a later pick overwrites it, and no code in this class
     * clears it.
     */
    private String imageBase64;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.post_comment);
        itemId = Utils.toLong(getQueryParam("id"));
        // "", "0", "no" and "false" read as false, any other value as true.
        String priceFlag = Utils.toSafeString(getQueryParam("has_price")).trim().toLowerCase();
        hasPrice = !(priceFlag.length() == 0 || "0".equals(priceFlag) || "no".equals(priceFlag) || "false".equals(priceFlag));
        scoreView = (TextView) findViewById(R.id.score);
        ratingBar = (RatingBar) findViewById(R.id.rating);
        pictureView = (ImageView) findViewById(R.id.picture);

        setTitle("发表评论");

        findViewById(R.id.main).requestFocus();

        // The price field's parent view is the row hidden here; doPost still reads the field and
        // sends whatever text it holds.
        if (!hasPrice) {
            ((View) findViewById(R.id.price).getParent()).setVisibility(View.GONE);
        }

        ratingBar.setOnRatingBarChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    public void doImage(View view) {
        // The chooser dialog is built on the first tap and reused afterwards.
        if (imageDialog == null) {
            final PostCommentActivity activity = this;

            imageDialog = new AlertDialog.Builder(this)//
                    .setItems(//
                            new CharSequence[]{//
                                    "相机拍摄", "手机相册"//
                            }, new DialogInterface.OnClickListener() {//

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        // Request codes 1 (camera) and 2 (gallery) are the only
                                        // codes onActivityResult acts on.
                                        case 0:
                                            Intent imageCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                            activity.startActivityForResult(imageCapture, 1);
                                            Toast.makeText(activity, "请横置您的手机进行拍照", Toast.LENGTH_LONG).show();
                                            break;
                                        case 1:
                                            Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
                                            getImage.setType("image/*");
                                            // The gallery result usually carries a content URI
                                            // rather than a bitmap, and onActivityResult decodes
                                            // it from that URI.
                                            activity.startActivityForResult(Intent.createChooser(getImage, null), 2);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            })//
                    .create();
        }

        imageDialog.show();
    }

    public void doPost(View view) {
        String content = ((EditText) findViewById(R.id.content)).getText().toString();
        String price = ((EditText) findViewById(R.id.price)).getText().toString();
        double rating = ratingBar.getRating();

        // Empty text stops the post with a toast before any request is made; a missing rating is
        // checked next.
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, "请输入内容", Toast.LENGTH_LONG).show();
            return;
        }
        // A RatingBar reports 0 when no star is set, so anything under 0.1 counts as unrated.
        if (rating < 0.1) {
            Toast.makeText(this, "综合评分", Toast.LENGTH_LONG).show();
            return;
        }

        // The picture is sent only when one was picked.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", itemId);
        params.put("message", content);
        params.put("price", price);
        params.put("rating", rating);
        // is_gone is always sent as 1, and coupon_id comes from the launching URI rather than from
        // any field on this screen.
        params.put("is_gone", 1);
        params.put("coupon_id", Utils.toLong(getQueryParam("coupon_id")));
        if (!TextUtils.isEmpty(imageBase64)) {
            params.put("picture", imageBase64);
        }
        // Set only here, so score holds the last submitted rating.
        score = rating;
        // The callback is named by the string "onResult" with this activity as its target, so that
        // method's name and its public (String, Result) signature must stay in step with the
        // string.
        Q.ajax(aQuery.progress(ProgressDialog.show(this, "", "正在发布评论，请稍候")),
                URLs.apiUrl("shop/post_comment"), params, this, "onResult");
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromTouch) {
        // Math.round maps the stars to whole counts: 2.5 rounds to 3, giving index 2 and "一般",
        // while 0.4 rounds to 0, giving -1 and the prompt to rate.
        int index = Math.round(rating) - 1;

        // An index above 4 needs a rating of 5.5 or more, which only a bar with more than five
        // stars could report.
        if (index < 0 || index > 4) {
            scoreView.setText("请打分");
        } else {
            scoreView.setText(scoreLabels[index]);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Camera (1) and gallery (2) results share one decode path; a cancelled pick leaves the
        // current picture unchanged.
        if ((requestCode == 1 || requestCode == 2) && resultCode == Activity.RESULT_OK) {
            Uri imageUri = data.getData();
            // The camera may return a bitmap in the "data" extra; when it does not, the image is
            // decoded from the returned URI instead.
            Bitmap bmp = data.getParcelableExtra("data");

            if (bmp == null) {
                InputStream inputStream = null;
                try {
                    inputStream = getContentResolver().openInputStream(imageUri);

                    // Any failure while opening or decoding leaves bmp null, and the method then
                    // changes nothing.
                    bmp = BitmapFactory.decodeStream(inputStream);
                } catch (Exception e) {
                } finally {
                    IOUtils.closeQuietly(inputStream);
                }
            }

            if (bmp != null) {
                // scale down so that neither side exceeds 480 pixels
                float dimen = (float) Math.max(bmp.getWidth() / 480.0, bmp.getHeight() / 480.0);

                // dimen is the larger side divided by 480: for 1200x900 it is 2.5, giving 480x360.
                // An image smaller than 480 on both sides gives a value below 1 and keeps its
                // size.
                if (dimen >= 1.0f) {
                    bmp = Bitmap.createScaledBitmap(//
                            bmp, //
                            (int) (bmp.getWidth() / dimen), //
                            (int) (bmp.getHeight() / dimen), //
                            false//
                    );
                }

                if (bmp != null) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    BufferedOutputStream stream = new BufferedOutputStream(byteArrayOutputStream);
                    byte[] jpegData = null;

                    // The JPEG at quality 90 goes through the buffered stream, so the flush below
                    // is needed before the byte array holds all of it.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 90, stream);

                    try {
                        stream.flush();
                        jpegData = byteArrayOutputStream.toByteArray();
                    } catch (IOException ex) {
                        // On a write failure, the earlier imageBase64 and the preview stay as they
                        // were.
                        return;
                    } finally {
                        try {
                            stream.close();
                            byteArrayOutputStream.close();
                        } catch (IOException ignored) {
                        }
                    }

                    // NO_WRAP keeps the Base64 text on a single line with no line breaks.
                    imageBase64 = Base64.encodeToString(jpegData, Base64.NO_WRAP);

                    // The preview changes only after encoding succeeds, so a visible picture
                    // matches what doPost will send.
                    pictureView.setImageBitmap(bmp);
                    pictureView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The score is kept so the result can still report it after the request returns.
     */
    private Number score = 0;

    public final void onResult(String url, Result message) {
        // A non-zero status shows the server's message and keeps the screen open, so the user can
        // try again.
        if (message.getStatus() != 0) {
            Toast.makeText(AppContext.instance, message.getMessageString(), Toast.LENGTH_LONG).show();
        } else {
            com.umeng.a.a_2.a(this, "post_comment", score.toString());
            Toast.makeText(AppContext.instance, "发布成功", Toast.LENGTH_LONG).show();

            // The extra key "order_Id" differs in case from the "orderId" query parameter it is
            // copied from, so callers must read "order_Id".
            setResult(RESULT_OK, new Intent().putExtra("order_Id", getQueryParam("orderId")));
            finish();
        }
    }
}
