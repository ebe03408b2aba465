package com.sellario.resQ.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sellario.resQ.R;
import com.sellario.resQ.app.App;

/**
 * Buy a ResQ button: shows the shop page whose link the port mapping stored as "BuyButton".
 */
public class BuySellaRio extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_sellario);
        String link = App.getPref().getString("BuyButton", "");
        if (!link.startsWith("http://") && !link.startsWith("https://"))
            link = "https://" + link;
        WebView page = (WebView) findViewById(R.id.buy_page);
        page.setWebViewClient(new WebViewClient());
        page.loadUrl(link);
    }
}
