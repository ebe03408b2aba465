package com.sellario.resQ.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.sellario.resQ.fragment.Interactor;

public class ResQbuttonsGridView extends AppCompatActivity implements Interactor.SellaRio {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
