/*
 * Looks up the creative named by the intent's campaign and creative ids through the client, shows
 * it according to its kind and reports its view back to the client once, when the screen closes.
 * The flags seen and opened record what happened while the screen was open, and reported stops
 * finish from sending more than one report. Text and image count as seen at once, and a video only
 * after it plays to its end.
 */
package com.obvilor.noodlenews.promotion;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.obvilor.noodlenews.NoodleNewsClient;
import com.obvilor.noodlenews.R;

/**
 * Shows one creative with a button that opens its link and one that closes it. On leaving, the
 * client hears of a completed view (positive when the link was opened) or of an aborted one when
 * a video was left before its end.
 */
public class CreativeActivity extends Activity {

    static final String EXTRA_CAMPAIGN_ID = "campaign_id";
    static final String EXTRA_CREATIVE_ID = "creative_id";

    private NoodleNewsClient.NoodleNewsClientInternal client;
    private Creative creative;
    private boolean seen;
    private boolean opened;
    private boolean reported;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The client comes from the key that MoreGamesFragment holds; when the client, the
        // campaign or the creative can't be found, the screen closes at once.
        client = NoodleNewsClient.internal(MoreGamesFragment.key);
        Campaign campaign = client != null ? client.getCampaignById(getIntent().getIntExtra(EXTRA_CAMPAIGN_ID, -1)) : null;
        creative = campaign != null ? campaign.getCreativeById(getIntent().getIntExtra(EXTRA_CREATIVE_ID, -1)) : null;
        if (creative == null) {
            // Set before finish so that finish sends no report, since there is no creative to
            // report and the client may be null.
            reported = true;
            finish();
            return;
        }

        setContentView(R.layout.news_creative);
        // A creative of any other kind, such as a native one, shows no content but still counts as
        // seen, so closing it reports a completed view.
        seen = true;
        if (creative instanceof TextCreative) {
            TextView text = (TextView) findViewById(R.id.creative_text);
            text.setText(((TextCreative) creative).text);
            text.setVisibility(android.view.View.VISIBLE);
        } else if (creative instanceof ImageCreative) {
            ImageView image = (ImageView) findViewById(R.id.creative_image);
            image.setImageBitmap(((ImageCreative) creative).getBitmap());
            image.setVisibility(android.view.View.VISIBLE);
        } else if (creative instanceof VideoCreative) {
            // a video counts as seen once it has played to its end
            seen = false;
            VideoView video = (VideoView) findViewById(R.id.creative_video);
            video.setVisibility(android.view.View.VISIBLE);
            video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    seen = true;
                }
            });
            // before its file is downloaded, the video streams from its url
            VideoCreative videoCreative = (VideoCreative) creative;
            video.setVideoPath(videoCreative.isReady() ? videoCreative.getFile().getPath() : videoCreative.videoUrl);
            video.start();
        }

        // opened is set before finish runs, so the report is a completed view with a positive
        // action; an empty link only closes the screen.
        findViewById(R.id.creative_open).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                opened = true;
                if (!creative.link.isEmpty()) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(creative.link)));
                }
                finish();
            }
        });
        findViewById(R.id.creative_close).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                finish();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // client is set before the creative check, so it can be null only when no client was
        // found; in that case the intent is not forwarded.
        if (client != null) {
            client.onNewIntent(intent);
        }
    }

    @Override
    public void finish() {
        // Every way out (open, close, or any other call to finish) reports here. Example: a video
        // closed midway has seen and opened both false and is reported as aborted, while the same
        // video closed after its end is a completed negative view.
        if (!reported) {
            reported = true;
            if (opened || seen) {
                client.viewCompleted(new View(creative, opened ? View.Action.POSITIVE : View.Action.NEGATIVE));
            } else {
                client.viewAborted(new View(creative, View.Action.NEGATIVE));
            }
        }
        super.finish();
    }
}
