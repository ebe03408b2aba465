package com.sellario.resQ.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class VideoListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
