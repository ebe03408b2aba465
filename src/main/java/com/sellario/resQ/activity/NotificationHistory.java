package com.sellario.resQ.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.sellario.resQ.R;
import com.sellario.resQ.app.App;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * My alerts: the notifications stored for the signed-in user, newest first, with title, text and time.
 */
public class NotificationHistory extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_history);
        List<Map<String, String>> rows = new ArrayList<>();
        for (com.sellario.resQ.model.NotificationHistory history : App.mDBHandler.getNotifications(App.myPref.getString("UNAME", ""))) {
            Map<String, String> row = new HashMap<>();
            row.put("title", history.getHISTORY_TITLE());
            row.put("text", history.getHISTORY_DATA());
            row.put("time", DateFormat.getDateTimeInstance().format(new Date(history.getTIME_STAMP() * 1000)));
            rows.add(row);
        }
        ListView list = (ListView) findViewById(R.id.notification_list);
        list.setAdapter(new SimpleAdapter(this, rows, R.layout.notification_history_item,
                new String[]{"title", "text", "time"},
                new int[]{R.id.history_title, R.id.history_text, R.id.history_time}));
    }
}
