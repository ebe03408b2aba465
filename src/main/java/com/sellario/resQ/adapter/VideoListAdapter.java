/*
 * Lists YouTube videos as rows with a thumbnail, a title and a description, and tapping a row
 * opens its video in the YouTube player. A modal loading dialog appears when the adapter is built.
 * The first row that reports a loaded thumbnail, a thumbnail error or a failed loader setup
 * dismisses it. Each holder keeps its thumbnail loader so the next bind of that row can release
 * it.
 */
package com.sellario.resQ.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeIntents;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.sellario.resQ.R;
import com.sellario.resQ.model.VideoListModel;

import java.util.ArrayList;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.MyViewHolder> {

    private Context mContext;
    /**
     * Read by position inside every callback, so its order and size must match what getItemCount
     * last reported.
     */
    ArrayList<VideoListModel> videoListModels;
    public ProgressDialog progressBar;

    public VideoListAdapter(Context mContext, ArrayList<VideoListModel> videoListModels) {
        this.mContext = mContext;
        this.videoListModels = videoListModels;

        // ProgressDialog needs a window, so mContext must be an Activity context. The dialog is
        // non-cancelable and is shown as soon as the adapter is built, unless there is nothing to
        // load.
        progressBar = new ProgressDialog(mContext);
        progressBar.setMessage("Loading...");
        progressBar.setCancelable(false);
        if (!videoListModels.isEmpty())
            progressBar.show();
    }

    @Override
    public VideoListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.video_item_view, parent, false);

        return new VideoListAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final VideoListAdapter.MyViewHolder holder, final int position) {

        // Initializes a thumbnail loader on every bind; the row's previous loader is released
        // when the new one arrives. The title and description text are filled only once a
        // thumbnail has loaded, so a failed load leaves them blank.
        holder.YoutubeThumb.initialize("YOUR_YOUTUBE_API_KEY", new YouTubeThumbnailView.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader youTubeThumbnailLoader) {
                // The holder keeps only the newest loader; the one from the previous bind is
                // released before it is replaced.
                if (holder.youTubeThumbnailLoader != null)
                    holder.youTubeThumbnailLoader.release();
                holder.youTubeThumbnailLoader = youTubeThumbnailLoader;
                youTubeThumbnailLoader.setOnThumbnailLoadedListener(new YouTubeThumbnailLoader.OnThumbnailLoadedListener() {
                    @Override
                    public void onThumbnailLoaded(YouTubeThumbnailView youTubeThumbnailView, String s) {

                        // The first thumbnail loaded, or the first failure, dismisses the loading
                        // dialog.
                        if (progressBar.isShowing())
                            progressBar.dismiss();

                            // Uses the position captured at bind time, so the text comes from that
                            // entry even though the callback arrives later.
                            holder.videoTitle.setText(videoListModels.get(position).getTitle());
                            holder.videoDesc.setText(videoListModels.get(position).getDescription());
                    }

                    @Override
                    public void onThumbnailError(YouTubeThumbnailView youTubeThumbnailView, YouTubeThumbnailLoader.ErrorReason errorReason) {
                        if (progressBar.isShowing())
                            progressBar.dismiss();
                    }
                });

                // Asking for this video's thumbnail is what later triggers onThumbnailLoaded or
                // onThumbnailError above.
                youTubeThumbnailLoader.setVideo(videoListModels.get(position).getVideoID());
            }

            @Override
            public void onInitializationFailure(YouTubeThumbnailView youTubeThumbnailView, YouTubeInitializationResult youTubeInitializationResult) {
                if (progressBar.isShowing())
                    progressBar.dismiss();
            }
        });

        holder.layout_video_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Asks the YouTube app to play this entry's video full screen and not to close
                // when it ends. The intent is built with the Facebook SDK's application context
                // but started from mContext.
                Intent videoIntent = YouTubeIntents.createPlayVideoIntentWithOptions(FacebookSdk.getApplicationContext(), videoListModels.get(position).getVideoID(), true, false);
                mContext.startActivity(videoIntent);
            }
        });
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public YouTubeThumbnailView YoutubeThumb;
        /**
         * Stays null until the first successful initialization and is replaced on each later bind.
         */
        public YouTubeThumbnailLoader youTubeThumbnailLoader;
        public TextView videoTitle;
        public TextView videoDesc;
        public LinearLayout layout_video_list;

        public MyViewHolder(View view) {
            super(view);
            YoutubeThumb = (YouTubeThumbnailView) view.findViewById(R.id.videoView1);
            videoTitle = (TextView) view.findViewById(R.id.videoTitle);
            videoDesc = (TextView) view.findViewById(R.id.videoDesc);
            layout_video_list = (LinearLayout) view.findViewById(R.id.layout_video_list);
        }
    }

    @Override
    public int getItemCount() {
        // One row per video. An empty list shows no rows, and the constructor then never shows the
        // dialog.
        return videoListModels.size();
    }

}
