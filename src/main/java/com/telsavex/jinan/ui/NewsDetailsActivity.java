/*
 * Shows one news item passed in the "NEWS" extra. onCreate sets up the toolbar with an up button,
 * then copies the item's title into both the toolbar and the title view, along with its text and
 * date. The image is loaded with Picasso, or the image view is hidden when there is no URL. The up
 * button closes the activity.
 */
package com.telsavex.jinan.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsavex.jinan.R;
import com.telsavex.jinan.models.News;
import com.squareup.picasso.Picasso;

public class NewsDetailsActivity extends AppCompatActivity {

    private News news;
    TextView title;
    TextView text;
    TextView date;
    ImageView image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        title = (TextView) findViewById(R.id.title);
        text = (TextView) findViewById(R.id.text);
        date = (TextView) findViewById(R.id.date);
        image = (ImageView) findViewById(R.id.image);

        // Without a "NEWS" extra this is null, and the views keep their layout defaults.
        news = getIntent().getParcelableExtra("NEWS");
        if (news != null) {
            getSupportActionBar().setTitle(news.getTitle());
            title.setText(news.getTitle());
            text.setText(news.getText());
            date.setText(news.getDate());
            // TextUtils.isEmpty is true for both null and "", so either value hides the image view
            // instead of loading it.
            if (!TextUtils.isEmpty(news.getImageURL())) {
                Picasso.with(this).load(news.getImageURL()).placeholder(R.drawable.placeholder).into(image);
            } else {
                image.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // finish() returns to whichever screen opened this one instead of a fixed parent.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
