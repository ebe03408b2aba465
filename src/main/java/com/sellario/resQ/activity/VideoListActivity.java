/*
 * Shows, in a vertical list, whatever videos the caller put into the intent; nothing is loaded
 * here.
 */
package com.sellario.resQ.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.sellario.resQ.R;
import com.sellario.resQ.adapter.VideoListAdapter;
import com.sellario.resQ.model.VideoListModel;

import java.util.ArrayList;

/**
 * The help videos that the port mapping named (extra "Data"); a tap plays one.
 */
public class VideoListActivity extends AppCompatActivity {

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);
        // The extra must be an ArrayList of VideoListModel; the cast is unchecked, so another
        // element type fails only when an element is read as VideoListModel.
        ArrayList<VideoListModel> videos = (ArrayList<VideoListModel>) getIntent().getSerializableExtra("Data");
        RecyclerView list = (RecyclerView) findViewById(R.id.video_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new VideoListAdapter(this, videos));
    }
}
