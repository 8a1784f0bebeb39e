/*
 * Builds the Cordova app in code instead of from config.xml. CordovaActivity calls loadConfig at
 * the start of onCreate, so the preferences, the start URL and the single plugin entry are in
 * place before the web view and plugins are made. onCreate then loads that URL, and getWebView
 * hands the web view to Page.
 */
package cordova.plugins.ads.example;

import android.os.Bundle;

import java.util.ArrayList;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;

import cordova.plugins.ads.ADPluginBase;
import cordova.plugins.ads.standin.StandInADPlugin;

/**
 * The app's activity: it registers the stand-in ad plugin as config.xml would. The intent's
 * "BannerADType" extra, when given, sets the plugin's preference of that name.
 */
public class ExampleActivity extends CordovaActivity {
    public static final String SERVICE = "StandInAD";

    @Override
    protected void loadConfig() {
        preferences = new CordovaPreferences();
        // An intent without the extra gives BANNER_AD_TYPE_SHOW, the same default that
        // StandInADPlugin.getBannerADType uses.
        preferences.set("BannerADType", getIntent().getIntExtra("BannerADType", ADPluginBase.BANNER_AD_TYPE_SHOW));
        launchUrl = "file:///android_asset/www/index.html";
        pluginEntries = new ArrayList<PluginEntry>();
        // The true onload flag has Cordova create the plugin at startup, so its init timer starts
        // with the activity rather than at the first exec.
        pluginEntries.add(new PluginEntry(SERVICE, StandInADPlugin.class.getName(), true));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }

    public CordovaWebView getWebView() {
        return appView;
    }
}
