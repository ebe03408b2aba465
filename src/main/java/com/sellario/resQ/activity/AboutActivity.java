/*
 * Screen that shows the installed version name and three underlined text links: privacy policy,
 * terms of service and FAQ. The first two open fixed https addresses. The FAQ address is read from
 * App's shared preferences at click time, so a value stored later is picked up without reopening
 * the screen. All three links go through getBrowser, which adds an https scheme when none is
 * present and starts an ACTION_VIEW intent.
 */
package com.sellario.resQ.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.sellario.resQ.R;
import com.sellario.resQ.app.App;

public class AboutActivity extends AppCompatActivity {
    TextView term_of_service,private_policy,faq_links,aboutProfile;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_about);
        faq_links = (TextView) findViewById(R.id.faq_links);
        faq_links.setText("FREQUENTLY ASKED QUESTIONS");
        aboutProfile = (TextView) findViewById(R.id.aboutProfile);
        term_of_service = (TextView) findViewById(R.id.term_of_service);
        private_policy = (TextView) findViewById(R.id.private_policy);
        // Underlining is the only visual cue that these text views are tappable links.
        private_policy.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        term_of_service.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        faq_links.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        aboutProfile.setText("Version Number " + getAppVersion());

        private_policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getBrowser("https://app.example/privacy.html");
            }
        });

        term_of_service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getBrowser("https://app.example/TermsAndService.html");
            }
        });

        faq_links.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getBrowser(App.getPref().getString("FAQ_LinkAddress", ""));
            }
        });
    }

    public String getAppVersion(){
        // Kept as the result if the package manager cannot find this app's own package.
        String version = "1.0";
        try{
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }

        return version;
    }

    // Opens the given address in a browser, defaulting to https when no scheme is given
    private void getBrowser(String url){
        String newUrl;
        if ( (! url.startsWith("http://")) &&  (! url.startsWith("https://")))
            newUrl = "https://" +url;
        else
            newUrl = url;

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl)));
    }
}
