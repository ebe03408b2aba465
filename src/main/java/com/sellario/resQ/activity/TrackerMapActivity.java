package com.sellario.resQ.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.sellario.resQ.fragment.Interactor;

public class TrackerMapActivity extends AppCompatActivity implements Interactor.TrackerButton {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
