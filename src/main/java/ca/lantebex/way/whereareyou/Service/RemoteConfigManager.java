package ca.lantebex.way.whereareyou.Service;

import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Log;

import ca.lantebex.way.whereareyou.Application.WAYApplication;
import ca.lantebex.way.whereareyou.R;

import org.xmlpull.v1.XmlPullParser;

/**
 * The app's remote config (tile server URLs and keys). The remote config server is not served, so
 * the config is the defaults that ship in res/xml/remote_config_defaults.xml.
 */
public class RemoteConfigManager {

    private final Bundle remoteConfig = new Bundle();

    /**
     * Reads the shipped config entries: {@code <entry><key>k</key><value>v</value></entry>}.
     */
    public void fetchConfig() {
        XmlResourceParser parser = WAYApplication.getInstance().getResources().getXml(R.xml.remote_config_defaults);
        try {
            String key = null;
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    remoteConfig.putString(key, parser.getText());
                }
            }
        } catch (Exception e) {
            Log.e("WhereAreYou", "RemoteConfigManager.fetchConfig: " + e.getMessage());
        } finally {
            parser.close();
        }
    }

    /**
     * The config is read on first use when fetchConfig has not run yet.
     */
    public Bundle getRemoteConfig() {
        if (remoteConfig.isEmpty()) {
            fetchConfig();
        }
        return remoteConfig;
    }
}
