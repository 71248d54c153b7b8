/*
 * Bottom popup that offers camera, album and cancel. The camera and album options post an Event
 * carrying the byte type given at construction to the default EventBus and then close the popup,
 * so subscribers decide what each type does. The constructor inflates and wires every view, so
 * setTitle and showUploadPhotoView can be called right after it.
 */
package com.zennerex.check.ui.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zennerex.check.R;
import com.zennerex.check.model.Event;
import com.zennerex.check.utils.DisplayUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * 上传照片弹窗
 */
public class UploadPhotoView extends PopupWindow {


    private View popView;

    private Context context;

    private TextView title;
    private TextView camera;
    private TextView album;
    private TextView cancel;

    /**
     * These values are passed straight into Event; the popup never interprets them.
     */
    private byte cameraEventType;
    private byte albumEventType;

    public UploadPhotoView(final Context context, final byte cameraEventType, final byte albumEventType) {
        this.context = context;
        this.cameraEventType = cameraEventType;
        this.albumEventType = albumEventType;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popView = inflater.inflate(R.layout.select_photo_layout, null);
        setContentView(popView);
        initView();
        initData();
    }

    private void initView() {
        title = popView.findViewById(R.id.txt_title);
        camera = popView.findViewById(R.id.camera);
        album = popView.findViewById(R.id.album);
        cancel = popView.findViewById(R.id.cancel);

        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new Event(cameraEventType));
                dismiss();
            }
        });

        album.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new Event(albumEventType));
                dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Full width and a third of the screen height; e.g. a 1920 px tall screen gives 640 px.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(DisplayUtils.getScreenHeight() / 3);
        setFocusable(true);
        setOutsideTouchable(true);
        // A non-null background lets touches outside the popup and the back key close it.
        setBackgroundDrawable(new BitmapDrawable());
        update();
    }

    private void initData() {

    }

    /**
     * The view only serves as an anchor for its window; the popup is placed at the bottom centre
     * of that window with no offset.
     */
    public void showUploadPhotoView(View view){
        showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
    }

    public void setTitle(String text){
        title.setText(text);
    }

}
