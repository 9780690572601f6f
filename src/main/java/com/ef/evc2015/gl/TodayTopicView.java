/*
 * Shows the current topic's name and description over a blurred topic image fetched with Picasso.
 * setTopic updates the texts on every call but starts an image load only when the image path
 * differs from the previous topic's, and the loaded bitmap is blurred before display.
 */
package com.ef.evc2015.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ef.evc2015.R;
import com.ef.evc2015.gl.web.LoadGLClassResponse;
import com.ef.evc2015.user.User;
import com.ef.evc2015.utils.BitmapUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class TodayTopicView extends LinearLayout {

    /**
     * Token in topic image paths that buildImageUrl swaps for a concrete size before loading.
     */
    private static final String IMG_SIZE_PLACEHOLDER = "$size$";
    private static final String IMG_SIZE_MEDIUM = "460x288";

    ImageView topicImage;
    TextView titleText;
    TextView topicNameText;
    TextView descriptionText;
    /**
     * The previous topic, compared in setTopic to skip reloading an unchanged image.
     */
    LoadGLClassResponse.Topic topic;

    public TodayTopicView(Context context) {
        this(context, null);
    }

    public TodayTopicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_gl_today_topic, this);

        topicImage = (ImageView) findViewById(R.id.img_topic);
        titleText = (TextView) findViewById(R.id.tv_title);
        topicNameText = (TextView) findViewById(R.id.tv_topic_name);
        descriptionText = (TextView) findViewById(R.id.tv_topic_description);
    }

    public void setTopic(LoadGLClassResponse.Topic topic) {
        topicNameText.setText(topic.topic);
        descriptionText.setText(topic.description);

        // The first call always loads; later calls load only if the path changed, and
        // TextUtils.equals treats two nulls as equal.
        if (this.topic == null || !TextUtils.equals(this.topic.topicImageUrl, topic.topicImageUrl)) {
            String imgUrl = buildImageUrl(topic.topicImageUrl);
            Picasso.with(getContext()).load(imgUrl).into(bitmapTarget);
        }

        this.topic = topic;
    }

    public void hideTitle() {
        titleText.setVisibility(GONE);
    }

    /**
     * Example: "img/$size$/a.jpg" becomes "img/460x288/a.jpg", then the CDN domain is prefixed. An
     * empty or null path skips the replace and is only prefixed, with Java turning null into the
     * text "null".
     */
    private String buildImageUrl(String topicImageUrl) {
        String result = topicImageUrl;
        if (!TextUtils.isEmpty(topicImageUrl)) {
            result = topicImageUrl.replace(IMG_SIZE_PLACEHOLDER, IMG_SIZE_MEDIUM);
        }

        result = User.getCurrentUser().getResourceCdnDomain() + result;
        return result;
    }

    /**
     * Kept in a field because Picasso holds a Target only weakly; an inline target could be
     * collected before its bitmap arrives.
     */
    private Target bitmapTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            topicImage.setImageBitmap(BitmapUtils.blurImage(getContext(), bitmap, 1f, 5f));
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };
}
