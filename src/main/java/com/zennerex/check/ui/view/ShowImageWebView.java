package com.zennerex.check.ui.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zennerex.check.model.PictureMap;
import com.zennerex.check.ui.activity.PictureShowActivity;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * A WebView whose page pictures open in PictureShowActivity when tapped: parseHTML collects the
 * addresses of the page's pictures, setImageClickListener makes each picture report its tap;
 * both go through the JavaScript interface {@link ImageInterface}.
 */
public class ShowImageWebView extends WebView {

    private static final String JS_NAME = "imageListener";

    private final List<String> imageUrls = new ArrayList<>();

    public ShowImageWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addJavascriptInterface(new ImageInterface(), JS_NAME);
    }

    /**
     * Reads the addresses of all pictures of the page shown in view.
     */
    public void parseHTML(WebView view) {
        view.evaluateJavascript("(function(){var imgs=document.getElementsByTagName('img');var srcs=[];"
                + "for(var i=0;i<imgs.length;i++){srcs.push(imgs[i].src);}"
                + "window." + JS_NAME + ".readImageUrls(JSON.stringify(srcs));})()", null);
    }

    /**
     * Makes a tap on a picture of the page call {@link ImageInterface#openImage(String)}.
     */
    public void setImageClickListener() {
        evaluateJavascript("(function(){var imgs=document.getElementsByTagName('img');"
                + "for(var i=0;i<imgs.length;i++){imgs[i].onclick=function(){window." + JS_NAME
                + ".openImage(this.src);};}})()", null);
    }

    /** Opens the page's pictures in PictureShowActivity, at the tapped one. */
    private void showPictures(String src) {
        List<String> urls;
        synchronized (imageUrls) {
            urls = new ArrayList<>(imageUrls);
        }
        if (!urls.contains(src)) {
            urls.add(src);
        }
        ArrayList<PictureMap> pictureList = new ArrayList<>();
        for (String url : urls) {
            PictureMap pictureMap = new PictureMap();
            pictureMap.setMessageContent(url);
            String name = Uri.parse(url).getLastPathSegment();
            pictureMap.setFileName(name != null ? name : String.valueOf(url.hashCode()));
            pictureList.add(pictureMap);
        }
        Intent intent = new Intent(getContext(), PictureShowActivity.class);
        intent.putParcelableArrayListExtra("pictureList", pictureList);
        intent.putExtra("index", urls.indexOf(src));
        getContext().startActivity(intent);
    }

    /**
     * Called from the page's JavaScript (on a background thread).
     */
    public class ImageInterface {

        @JavascriptInterface
        public void readImageUrls(String json) {
            try {
                JSONArray array = new JSONArray(json);
                synchronized (imageUrls) {
                    imageUrls.clear();
                    for (int i = 0; i < array.length(); i++) {
                        imageUrls.add(array.getString(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void openImage(final String src) {
            post(new Runnable() {
                @Override
                public void run() {
                    showPictures(src);
                }
            });
        }
    }
}
