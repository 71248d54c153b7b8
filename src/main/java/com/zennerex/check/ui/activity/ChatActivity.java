/*
 * Runs a patient chat screen: it loads message history page by page from the server, shows
 * incoming messages pushed through a local broadcast, and sends text, photo, voice and video
 * messages. Each outgoing message is first added to the adapter as a pending item by messageShow,
 * then uploaded by sendMessage, whose callbacks replace or flag that same item using the adapter
 * count taken just after it was added. Videos picked through PhotoSelectUtils are compressed in a
 * CompressTask before upload; recorded videos go straight to upload from onActivityResult. Tapping
 * a media item opens an image gallery or video screen, or plays a voice file, downloading it first
 * when no local copy is found.
 */
package com.zennerex.check.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zennerex.check.R;
import com.zennerex.check.adapter.MessageChatAdapter;
import com.zennerex.check.base.BaseActivity;
import com.zennerex.check.model.ChatMessage;
import com.zennerex.check.model.PictureMap;
import com.zennerex.check.network.myokhttp.MyOkHttp;
import com.zennerex.check.network.myokhttp.response.DownloadResponseHandler;
import com.zennerex.check.network.myokhttp.response.JsonResponseHandler;
import com.zennerex.check.ui.view.AudioRecorderButton;
import com.zennerex.check.ui.view.TitleBar;
import com.zennerex.check.utils.FileUtils;
import com.zennerex.check.utils.KeyboardUtils;
import com.zennerex.check.utils.LoadingDialogUtils;
import com.zennerex.check.utils.LogUtils;
import com.zennerex.check.utils.MediaFileUtil;
import com.zennerex.check.utils.MediaPlayerManager;
import com.zennerex.check.utils.PhotoSelectUtils;
import com.zennerex.check.utils.PopupUtils;
import com.zennerex.check.utils.SoftHideKeyBoardUtil;
import com.zennerex.check.utils.TimeUtils;
import com.zennerex.check.utils.ToastUtils;
import com.zennerex.check.utils.UriUtils;
import com.zennerex.check.utils.UserInfoManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mabeijianxi.smallvideorecord2.LocalMediaCompress;
import com.mabeijianxi.smallvideorecord2.MediaRecorderActivity;
import com.mabeijianxi.smallvideorecord2.model.AutoVBRMode;
import com.mabeijianxi.smallvideorecord2.model.LocalMediaConfig;
import com.mabeijianxi.smallvideorecord2.model.MediaRecorderConfig;
import com.mabeijianxi.smallvideorecord2.model.OnlyCompressOverBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for clicks, pull-to-refresh, adapter media taps, text changes, list
 * touches and the end of a voice recording, so every callback shares the fields below.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, MessageChatAdapter.OnChatClickListener,
        TextWatcher, View.OnTouchListener, AudioRecorderButton.AudioFinishRecorderCallBack {


    private static final String TAG = ChatActivity.class.getSimpleName();
    private ListView lv_chat;
    private SwipeRefreshLayout refresh;
    private MessageChatAdapter adapter;
    /**
     * History page to request next; starts at 1 and only grows, once per pull-to-refresh.
     */
    private int PAGE = 1;
    private TitleBar titleBar;
    private LinearLayout lLayout_text_chat;
    private LinearLayout lLayout_file_chat;
    private LinearLayout lLayout_nulls_chat;
    private ImageView img_way_chat;
    private ImageView img_file_chat;
    private EditText ed_text_chat;
    private AudioRecorderButton audio_speak_chat;
    private TextView tv_send_chat;
    private TextView tv_take_chat;
    private TextView tv_photo_chat;
    private TextView tv_video_chat;
    private TextView tv_shot_chat;
    //广播接收器
    private ChatReceiver chatReceiver;
    /**
     * Intent extra key whose value ChatReceiver parses as a JSON string.
     */
    public static final String KEY_EXTRAS = "extras";

    /**
     * The item most recently built by messageShow; CompressTask copies it when created so that
     * later sends cannot change which item it updates.
     */
    private ChatMessage chatMessage;

    /**
     * True only between onResume and onPause of a ChatActivity.
     */
    public static boolean isForeground = false;
    /**
     * Action string ChatReceiver is registered for; a broadcast must carry it and a KEY_EXTRAS
     * payload to add a message.
     */
    public static final String MESSAGE_RECEIVED_ACTION = "COM.ZENNEREX.XMMANAGER.MESSAGE_RECEIVED_ACTION" +
            ".CHATACTIVITY";

    /**
     * Replaced by a new popup on every showSelectEyeView call; the eye buttons dismiss the latest
     * one.
     */
    private PopupUtils popupSelect;

    /**
     * Eye chosen in the last popup (true for left); sendMessage turns it into eyeType "1" for left
     * and "0" for right.
     */
    private boolean isLeft;
    private static final int TAKE_PHOTO_SIGN = 0;
    private static final int SELECT_PHOTO_SIGN = 1;
    /**
     * Request codes onActivityResult compares against; 2 is the recorded-video result and 3 the
     * picked-video result.
     */
    private static final int TAKE_VIDEO_SIGN = 2;
    private static final int SELECT_VIDEO_SIGN = 3;

    /**
     * Created in initView; onActivityResult hands it every result before this class checks for
     * video codes.
     */
    private PhotoSelectUtils photoSelectUtils;


    /**
     * Shows the loading dialog before the first history request; getData's callbacks are what
     * dismiss it, on success, error or failure.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        LoadingDialogUtils.showProgress(this, "正在加载");

        // Views and listeners must exist before getData and the receiver can touch the adapter or
        // list.
        initView();
        SoftHideKeyBoardUtil.assistActivity(this);

        //获取数据
        getData();

        //注册广播接收器
        registerMessageReceiver();
    }

    /**
     * Finds the views, sets the starting input mode (text box shown, voice button and media panel
     * hidden) and attaches this activity as listener everywhere.
     */
    private void initView() {
        //----------------titleBar-----------------------
        titleBar = findViewById(R.id.titleBar_chat);
        titleBar.setTvTitle("咨询", null);
        titleBar.setRbLeft(R.mipmap.ic_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        }, "");

        //----------------listView------------------------
        lv_chat = findViewById(R.id.lv_chat);
        // The adapter starts with no list; history, received and sent messages are all added to it
        // later.
        adapter = new MessageChatAdapter(null, this, this);
        lv_chat.setAdapter(adapter);
        //----------------刷新--------------------------
        refresh = findViewById(R.id.refresh_chat);
        refresh.setProgressBackgroundColor(R.color.colorWhite);
        refresh.setColorSchemeResources(R.color.BackgroundGreen);
        refresh.setOnRefreshListener(this);

        // Touching the list hides the keyboard and media panel through onTouch.
        lv_chat.setOnTouchListener(this);

        img_way_chat = findViewById(R.id.img_way_chat);
        lLayout_text_chat = findViewById(R.id.lLayout_text_chat);
        ed_text_chat = findViewById(R.id.ed_text_chat);
        audio_speak_chat = findViewById(R.id.audio_speak_chat);

        img_file_chat = findViewById(R.id.img_file_chat);
        tv_send_chat = findViewById(R.id.tv_send_chat);
        lLayout_file_chat = findViewById(R.id.lLayout_file_chat);

        tv_take_chat = findViewById(R.id.tv_take_chat);
        tv_photo_chat = findViewById(R.id.tv_photo_chat);
        tv_video_chat = findViewById(R.id.tv_video_chat);
        tv_shot_chat = findViewById(R.id.tv_shot_chat);

        lLayout_nulls_chat = findViewById(R.id.lLayout_nulls_chat);


        //-------------------------------------------------
        img_way_chat.setImageResource(R.mipmap.voice);
        // Text mode is the starting state; the voice icon shows the mode a tap on img_way_chat
        // switches to.
        lLayout_text_chat.setVisibility(View.VISIBLE);
        audio_speak_chat.setVisibility(View.GONE);
        img_file_chat.setVisibility(View.VISIBLE);
        tv_send_chat.setVisibility(View.GONE);
        lLayout_file_chat.setVisibility(View.GONE);
        //-------------------------------------------------
        audio_speak_chat.setFinishRecorderCallBack(this);
        // Lets afterTextChanged swap the media button for the send button as the text box fills or
        // empties.
        ed_text_chat.addTextChangedListener(this);

        //-------------------------------------------------
        img_way_chat.setOnClickListener(this);
        img_file_chat.setOnClickListener(this);
        ed_text_chat.setOnClickListener(this);

        tv_take_chat.setOnClickListener(this);
        tv_photo_chat.setOnClickListener(this);
        tv_video_chat.setOnClickListener(this);
        tv_shot_chat.setOnClickListener(this);
        tv_send_chat.setOnClickListener(this);
        lLayout_nulls_chat.setOnClickListener(this);

        //-------------------------------------------------
        photoSelectUtils = new PhotoSelectUtils(this, new PhotoSelectUtils.PhotoSelectListener() {
            // Called with the file a photo or video pick produced; its type, judged from the path,
            // decides whether it is uploaded now or compressed first.
            @Override
            public void onFinish(File outputFile, Uri outputUri) {
                String filePath = outputFile.getAbsolutePath();
                if (MediaFileUtil.isImageFileType(filePath)) {//图片文件
                    messageShow(1, "测试", "", outputFile.getName(), "drawable://" + R.mipmap.img_loading, FileUtils.getDataSize(outputFile.length()));
                    // adapter.getCount() is read after messageShow added the pending item, so
                    // count - 1 is that item's index: with 5 items already shown, the new one sits
                    // at 5 and count is 6.
                    sendMessage("1", "", FileUtils.getDataSize(outputFile.length()), "角膜照片", outputFile, adapter.getCount());
                } else if (MediaFileUtil.isVideoFileType(filePath)) {//视频
                    // Video items show a placeholder thumbnail and a compressing label until
                    // CompressTask finishes.
                    messageShow(3, "测试", "00:00''", outputFile.getName(), "drawable://" + R.mipmap.video_loading, "压缩中");
                    // CompressTask captures chatMessage and the adapter count when constructed,
                    // that is right after this messageShow.
                    new CompressTask().execute(outputFile.getAbsolutePath());
                }
            }
        }, true);
    }


    /**
     * 下拉加载下一页聊天记录
     */
    @Override
    public void onRefresh() {
        // The page number rises before the request and is not lowered if the request fails or
        // returns nothing.
        PAGE++;
        getData();
    }

    /**
     * 获取历史聊天记录
     */
    private void getData() {
        // Request parameters are the current user's id and the page number.
        Map<String, String> params = new HashMap<>();
        params.put("userId", String.valueOf(UserInfoManager.getInstance().getUserInfo().getUserId()));
        params.put("page", String.valueOf(PAGE));

        MyOkHttp.getInstance().get(this, "http://chat.example:88/app2/patient/getMessageRecord.shtml", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                LogUtils.v(TAG, statusCode + " " + response);

                try {
                    // Only a status of "0" with a non-empty messages array counts as data;
                    // anything else leaves the list as it is.
                    if ("0".equals(response.optString("status")) && response.optJSONArray("messages") != null
                            && response.optJSONArray("messages").length() > 0) {
                        Gson gson = new Gson();
                        List<ChatMessage> chatList = gson.fromJson(response.optJSONArray("messages").toString(), new TypeToken<List<ChatMessage>>() {
                        }.getType());
                        // size is the number of records in this page, not the adapter total.
                        int size = chatList.size();
                        adapter.addListData(chatList);
                        // Moves the list to position size - 1; with a 20-record page that is
                        // position 19.
                        lv_chat.setSelection(size - 1);
                        lLayout_nulls_chat.setVisibility(View.GONE);
                        lv_chat.setVisibility(View.VISIBLE);

                        //更新状态，说明已经读取过了
                        updateStatus();

                    } else {
                        // The empty-state layout shows only when nothing at all has been loaded,
                        // so an empty later page keeps the existing list.
                        if (adapter.getCount() == 0) {
                            lLayout_nulls_chat.setVisibility(View.VISIBLE);
                            lv_chat.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    ToastUtils.makeToastShort("数据加载错误，请查看网络");
                    e.printStackTrace();
                } finally {
                    // Runs after both the data and the exception path, so the dialog and refresh
                    // spinner never stay up after a reply.
                    LoadingDialogUtils.dismiss();
                    if (refresh.isRefreshing())
                        refresh.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                LogUtils.v(TAG, statusCode + " " + error_msg);

                ToastUtils.makeToastShort("数据加载错误，请查看网络");
                LoadingDialogUtils.dismiss();
                if (refresh.isRefreshing())
                    refresh.setRefreshing(false);
            }
        });
    }

    /**
     * 更新状态(说明任务已经读取过了)
     */
    private void updateStatus() {
        // Posts the user's id to mark messages read; called after each loaded page and each
        // received message.
        Map<String, String> params = new HashMap<>();
        params.put("userId", String.valueOf(UserInfoManager.getInstance().getUserInfo().getUserId()));
        MyOkHttp.getInstance().post(this, "http://chat.example:88/app2/patient/updateStatus.shtml", params, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                LogUtils.v(TAG, statusCode + " " + response);

                // The status value is read but not used; only a failed request gives the user any
                // feedback.
                response.optInt("status", -1);
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                LogUtils.v(TAG, statusCode + " " + error_msg);
                ToastUtils.makeToastShort("更新状态失败，请检查网络");
            }
        });
    }


    //===================================================================================
    @Override
    protected void onResume() {
        // The flag is set before the superclass call and cleared before onPause's superclass call.
        isForeground = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancels requests tagged with this activity so their callbacks do not touch views after
        // destruction.
        MyOkHttp.getInstance().cancel(this);
        // Balances registerMessageReceiver, which onCreate calls once.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatReceiver);
        super.onDestroy();
    }

    /**
     * 注册自定义消息广播接收器
     */
    public void registerMessageReceiver() {
        chatReceiver = new ChatReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        // Registration is local to this app's process, so only in-app senders reach ChatReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(chatReceiver, filter);
    }

    /**
     * 新消息广播接收器
     */
    public class ChatReceiver extends BroadcastReceiver {

        /**
         * Turns a pushed JSON payload into a ChatMessage and appends it, but only for a "type" of
         * "0" with a "message" object; other types are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                // The extras must be a JSON object string; a malformed one raises JSONException,
                // which is logged and the message dropped.
                String extras = intent.getStringExtra(KEY_EXTRAS);

                try {
                    JSONObject jsonObject = new JSONObject(extras);
                    if ("0".equals(jsonObject.optString("type")) && jsonObject.optJSONObject("message") != null) {
                        JSONObject object = jsonObject.optJSONObject("message");
                        ChatMessage chatMessage = new ChatMessage();
                        chatMessage.setFromID(object.optString("fromID"));
                        chatMessage.setHeadImageUrl(object.optString("headImageUrl"));
                        chatMessage.setUsername(object.optString("username"));

                        chatMessage.setMessageType(object.optInt("messageType"));
                        // messageTime is read as an int, matching the seconds value messageShow
                        // stores for local messages.
                        chatMessage.setMessageTime(object.optInt("messageTime"));
                        chatMessage.setMessageContent(object.optString("messageContent"));

                        chatMessage.setDuration(object.optString("duration"));
                        chatMessage.setFileName(object.optString("fileName"));
                        chatMessage.setThumbImage(object.optString("thumbImage"));
                        chatMessage.setFileSize(object.optString("fileSize"));

                        // Received items are appended without setSend(true), unlike the pending
                        // items messageShow adds.
                        adapter.addItemData(chatMessage);
                        // Scrolls to the new last item, then marks it read through updateStatus.
                        lv_chat.setSelection(adapter.getCount() - 1);

                        //更新状态，说明已经读取过了
                        updateStatus();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

//=====================================================================================

    /**
     * 点击事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Dispatches taps on the input bar, media panel and empty-state view by view id.
        switch (v.getId()) {
            case R.id.rb_left_titleBar://返回键
                finish();
                break;
            // The media panel is closed first so switching input mode never leaves both panels
            // open.
            case R.id.img_way_chat://输入方式
                lLayout_file_chat.setVisibility(View.GONE);

                if (audio_speak_chat.getVisibility() == View.VISIBLE) {
                    img_way_chat.setImageResource(R.mipmap.voice);
                    lLayout_text_chat.setVisibility(View.VISIBLE);
                    audio_speak_chat.setVisibility(View.GONE);
                } else {
                    // Entering voice mode hides the keyboard since the text box is no longer
                    // shown.
                    img_way_chat.setImageResource(R.mipmap.keyboard);
                    lLayout_text_chat.setVisibility(View.GONE);
                    audio_speak_chat.setVisibility(View.VISIBLE);
                    KeyboardUtils.setHide(v);
                }
                break;
            // Opening the media panel hides the keyboard; closing it leaves the keyboard alone.
            case R.id.img_file_chat://更多选项
                if (lLayout_file_chat.getVisibility() == View.VISIBLE) {
                    lLayout_file_chat.setVisibility(View.GONE);
                } else {
                    lLayout_file_chat.setVisibility(View.VISIBLE);
                    KeyboardUtils.setHide(v);
                }
                break;
            // Focusing the text box closes the media panel and jumps to the newest item.
            case R.id.ed_text_chat://输入框
                lLayout_file_chat.setVisibility(View.GONE);
                lv_chat.setSelection(adapter.getCount() - 1);
                break;
            // Tapping the empty-state view acts like a tap outside: keyboard and panel are hidden.
            case R.id.lLayout_nulls_chat:
                KeyboardUtils.setHide(v);
                lLayout_file_chat.setVisibility(View.GONE);
                break;
            // The four media buttons map to popup types 1 take photo, 2 pick photo, 3 record
            // video, 4 pick video.
            case R.id.tv_take_chat:
                showSelectEyeView(1);
                break;
            case R.id.tv_photo_chat:
                showSelectEyeView(2);
                break;
            case R.id.tv_video_chat:
                showSelectEyeView(3);
                break;
            case R.id.tv_shot_chat:
                showSelectEyeView(4);
                break;
            case R.id.tv_send_chat://文本发送
                // Trimmed text that is empty is ignored, so whitespace-only input sends nothing.
                String messageString = ed_text_chat.getText().toString().trim();
                if (!TextUtils.isEmpty(messageString)) {
                    // messageShow also clears the text box, which through afterTextChanged hides
                    // the send button again.
                    messageShow(0, messageString, "", "", "", "");
                    sendMessage("0", "", "", messageString, null, adapter.getCount());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 选择眼别后执行操作: 1拍照 2选择照片 3录制视频 4选择视频
     */
    private void showSelectEyeView(final int type) {
        // Inflates an eye-choice popup; whichever eye is tapped sets isLeft and then runs the
        // action for type, so every later send carries that eye until the next choice.
        final View view = LayoutInflater.from(this).inflate(R.layout.chat_select_layout, null);
        view.findViewById(R.id.right_eye).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Right eye is stored as false, which sendMessage sends as eyeType "0".
                isLeft = false;
                switch (type) {
                    case 1:
                        photoSelectUtils.takePhoto();
                        break;
                    case 2:
                        photoSelectUtils.selectPhoto();
                        break;
                    case 3:
                        // Recording limits: 360 by 480 pixels, at most 30,000 ms and at least
                        // 1,500 ms (1.5 * 1000 cast to int), 20 frames per second and a bitrate of
                        // 580,000.
                        MediaRecorderConfig config = new MediaRecorderConfig.Buidler()
                                .smallVideoWidth(360)//录制的分辨率宽,注意：实际页面显示时，都剧中显示
                                .smallVideoHeight(480)//录制的分辨率高
                                .recordTimeMax(30 * 1000)//同拍视频的东西一样，单位ms
                                .recordTimeMin((int) (1.5 * 1000))//同拍视频的东西一样，单位ms
                                .maxFrameRate(20)//每秒帧数
                                .videoBitrate(580000)//录制的码率
                                .captureThumbnailsTime(1)//录制完成后自动截图,可空，如果不像要截图这行不写
                                .build();
                        // The recorded video comes back through onActivityResult, where the
                        // recorded-video branch reads its path and screenshot extras.
                        MediaRecorderActivity.goSmallVideoRecorder(ChatActivity.this,
                                ChatActivity.class.getName(), config);
                        break;
                    case 4:
                        photoSelectUtils.selectVideo();
                        break;
                    default:
                        break;
                }

                // Dismissed after starting the action, so the popup is gone whichever branch ran.
                popupSelect.dismiss();
            }
        });

        view.findViewById(R.id.left_eye).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same actions as the right-eye button; only the stored eye differs.
                isLeft = true;
                switch (type) {
                    case 1:
                        photoSelectUtils.takePhoto();
                        break;
                    case 2:
                        photoSelectUtils.selectPhoto();
                        break;
                    case 3:
                        MediaRecorderConfig config = new MediaRecorderConfig.Buidler()
                                .smallVideoWidth(360)//录制的分辨率宽,注意：实际页面显示时，都剧中显示
                                .smallVideoHeight(480)//录制的分辨率高
                                .recordTimeMax(30 * 1000)//同拍视频的东西一样，单位ms
                                .recordTimeMin((int) (1.5 * 1000))//同拍视频的东西一样，单位ms
                                .maxFrameRate(20)//每秒帧数
                                .videoBitrate(580000)//录制的码率
                                .captureThumbnailsTime(1)//录制完成后自动截图,可空，如果不像要截图这行不写
                                .build();
                        MediaRecorderActivity.goSmallVideoRecorder(ChatActivity.this,
                                ChatActivity.class.getName(), config);
                        break;
                    case 4:
                        photoSelectUtils.selectVideo();
                        break;
                    default:
                        break;
                }
                popupSelect.dismiss();
            }
        });

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupSelect.dismiss();
            }
        });

        // The popup is shown over the root of the activity content view.
        popupSelect = new PopupUtils(this, view);
        popupSelect.show(findViewById(android.R.id.content).getRootView(), 2);
    }


    /**
     * 将要显示的消息添加到adapter
     *
     * @param messageType 消息类型
     * @param body        消息内容
     */
    private void messageShow(int messageType, String body, String duration,
                             String fileName, String thumbImage, String fileSize) {
        // Builds a pending outgoing item from the logged-in user's id, avatar and name and appends
        // it at the end of the adapter; callers pass adapter.getCount() afterwards to address it.
        chatMessage = new ChatMessage();
        chatMessage.setFromID(String.valueOf(UserInfoManager.getInstance().getUserInfo().getUserId()));
        chatMessage.setHeadImageUrl(UserInfoManager.getInstance().getUserInfo().getHeadImage());
        chatMessage.setUsername(UserInfoManager.getInstance().getUserInfo().getUsername());

        chatMessage.setMessageType(messageType);
        // Stamped with the local time in seconds; the server's reply later replaces the whole
        // item.
        chatMessage.setMessageTime(TimeUtils.getTimeSecond());
        chatMessage.setMessageContent(body);

        chatMessage.setDuration(duration);
        chatMessage.setFileName(fileName);
        chatMessage.setThumbImage(thumbImage);
        chatMessage.setFileSize(fileSize);

        // Marks the item as in flight; sendMessage and CompressTask clear the flag when they
        // replace or fail it.
        chatMessage.setSend(true);
        // Clearing here happens for every message type, not only text.
        ed_text_chat.setText("");

        adapter.addItemData(chatMessage);
        // The first message on an empty chat swaps the empty-state view for the list.
        if (lv_chat.getVisibility() == View.GONE) {
            lLayout_nulls_chat.setVisibility(View.GONE);
            lv_chat.setVisibility(View.VISIBLE);
        }

    }

//**********************************************************************************************

    /**
     * 发送消息请求
     *
     * @param messageType    消息类型
     * @param duration       时长
     * @param fileSize       文件大小
     * @param messageContent 消息内容
     * @param count          position
     */
    private void sendMessage(final String messageType, String duration, String fileSize, String messageContent,
                            final File tempFile, final int count) {

        // Uploads one message as form fields plus an optional file; count must be the adapter size
        // right after the pending item was added, as every callback writes to index count - 1.
        Map<String, String> stringParams = new HashMap<>();
        stringParams.put("fromID", String.valueOf(UserInfoManager.getInstance().getUserInfo().getUserId()));
        // The time sent is taken now, so it can differ from the time messageShow stamped on the
        // pending item.
        stringParams.put("messageTime", String.valueOf(TimeUtils.getTimeSecond()));
        stringParams.put("messageType", messageType);
        stringParams.put("duration", duration);
        stringParams.put("fileSize", fileSize);
        stringParams.put("messageContent", messageContent);
        // Uses whatever eye was last chosen, even for text and voice messages.
        stringParams.put("eyeType", isLeft ? "1" : "0");//文本没意义这个

        Map<String, File> fileParams = new HashMap<>();
        // Only text, type "0", goes without a file; for other types tempFile must be non-null.
        if (!"0".equals(messageType))
            fileParams.put("file", tempFile);

        // Text and file messages both go through the same upload call, with an empty file map for
        // text.
        MyOkHttp.getInstance().upload(this, "http://chat.example:88/app2/patient/sendMessage.shtml", stringParams, fileParams, new JsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                LogUtils.v(TAG, statusCode + " " + response);

                try {
                    // Success needs status "0" and a "message" object; anything else marks the
                    // pending item failed.
                    if ("0".equals(response.optString("status")) && response.optJSONObject("message") != null) {
                        Gson gson = new Gson();
                        ChatMessage chatMessage = gson.fromJson(response.optJSONObject("message").toString(), ChatMessage.class);
                        // A null parse result returns early, leaving the pending item still marked
                        // as sending.
                        if (chatMessage == null) {
                            return;
                        }

                        // The local file takes the last path segment of the server's file name,
                        // which is the name onChatClickMedia and playPicture later look up
                        // locally; an empty or null result skips the rename.
                        String localName = localFileName(chatMessage.getFileName());
                        if (!"0".equals(messageType) && !TextUtils.isEmpty(localName))
                            FileUtils.renameFile(tempFile, localName);

                        // The server copy replaces the pending item at count - 1 with its sending
                        // flag cleared.
                        chatMessage.setSend(false);
                        //更新数据
                        adapter.setItemData(count - 1, chatMessage);
                        if (lv_chat.getVisibility() == View.GONE) {
                            lLayout_nulls_chat.setVisibility(View.GONE);
                            lv_chat.setVisibility(View.VISIBLE);
                        }

                    } else {
                        // A rejected send still shows the list, since the pending item is in it.
                        lLayout_nulls_chat.setVisibility(View.GONE);
                        lv_chat.setVisibility(View.VISIBLE);
                        ToastUtils.makeToastShort("发送消息失败,请查看网络");
                        // The pending item is kept but flagged as an error instead of being
                        // removed.
                        adapter.getItem(count - 1).setSend(false);
                        adapter.getItem(count - 1).setErr(true);
                        //更新数据
                        adapter.notifyDataSetChanged();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Dismisses any loading dialog and stops the refresh spinner whatever the
                    // outcome.
                    LoadingDialogUtils.dismiss();
                    if (refresh.isRefreshing())
                        refresh.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                LogUtils.v(TAG, statusCode + " " + error_msg);
                ToastUtils.makeToastShort("数据加载错误，请查看网络");
                // Network failure flags the pending item exactly as a rejected send does.
                adapter.getItem(count - 1).setSend(false);
                adapter.getItem(count - 1).setErr(true);
                adapter.notifyDataSetChanged();
                LoadingDialogUtils.dismiss();
                if (refresh.isRefreshing())
                    refresh.setRefreshing(false);
            }
        });
    }

//==============================详细录音====================================================================

    /**
     * 录音完毕回调
     *
     * @param seconds
     * @param filePath
     */
    @Override
    public void onFinish(float seconds, String filePath) {
        // A zero-length recording or missing path is dropped silently.
        if (seconds == 0 || TextUtils.isEmpty(filePath)) {
            return;
        }

        // Rounds to whole seconds: 0.4 gives 0 and is refused, 0.5 gives 1 and is sent.
        int duration = Math.round(seconds);
        if (duration < 1) {
            ToastUtils.makeToastShort("发送时间不能小于1秒");
        } else {
            // Only an existing, non-empty file is sent; otherwise nothing is shown or uploaded.
            final File tempFile = new File(filePath);
            if (tempFile.exists() && tempFile.length() > 0) {
                // The shown duration is the bare number, e.g. "3", while the uploaded one carries
                // the suffix, e.g. "3''".
                String fileName = tempFile.getName();

                //显示消息
                messageShow(2, "测试", "" + duration, fileName, "",
                        FileUtils.getDataSize(tempFile.length()));
                //发送
                sendMessage("2", duration + "''", FileUtils.getDataSize(tempFile.length()),
                        "", tempFile, adapter.getCount());
            }
        }
    }

    //=================================================================================================
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to PhotoSelectUtils first; the video branches below run only when data
        // is present.
        super.onActivityResult(requestCode, resultCode, data);
        photoSelectUtils.attachToActivityForResult(requestCode, resultCode, data);

        if (data != null) {
            // A recorded video supplies its file path in "video_uri" and a screenshot path in
            // "video_screenshot".
            if (requestCode == TAKE_VIDEO_SIGN) {
                String videoPath = data.getStringExtra("video_uri");
                String videoPicturePath = data.getStringExtra("video_screenshot");

                File tempFile = new File(videoPath);

                // The duration is measured with getMp4Duration, formatted by timeToStrMS and
                // suffixed with two quotes; a length that cannot be read gives 0.
                messageShow(3, "测试", TimeUtils.timeToStrMS(getMp4Duration(tempFile)) + "''",
                        tempFile.getName(), videoPicturePath, FileUtils.getDataSize(tempFile.length()));
                sendMessage("3", TimeUtils.timeToStrMS(getMp4Duration(tempFile)) + "''",
                        FileUtils.getDataSize(tempFile.length()), "", tempFile, adapter.getCount());
            } else if (requestCode == SELECT_VIDEO_SIGN) {
                File file;
                Uri imgUriSel = data.getData();
                String imgPathSel;
                // Both SDK branches resolve the picked Uri to a file path with the same call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    imgPathSel = UriUtils.formatUri(this, imgUriSel);
                    file = new File(imgPathSel);
                } else {
                    imgPathSel = UriUtils.formatUri(this, imgUriSel);
                    file = new File(imgPathSel);
                }
                // The screenshot extra is read here too and used as the thumbnail.
                String videoPicturePath = data.getStringExtra("video_screenshot");
                messageShow(3, "测试", TimeUtils.timeToStrMS(getMp4Duration(file)) + "''",
                        file.getName(), videoPicturePath,
                        FileUtils.getDataSize(file.length()));
                sendMessage("3", TimeUtils.timeToStrMS(getMp4Duration(file)) + "''",
                        FileUtils.getDataSize(file.length()), "", file, adapter.getCount());
            }
        }
    }

    /**
     * 获取mp4毫秒时间
     *
     * @param mp4File
     * @return
     */
    private long getMp4Duration(File mp4File) {
        // Returns the video length in milliseconds as reported by MediaPlayer, or 0 when the file
        // cannot be opened.
        long result = 0;
        try {
            // MediaPlayer.create returns null when the file cannot be prepared, so result stays 0.
            MediaPlayer mediaPlayer = MediaPlayer.create(this, Uri.fromFile(mp4File));
            if (mediaPlayer != null) {
                result = mediaPlayer.getDuration();
                // The player is released right after reading the duration.
                mediaPlayer.release();
            }
        } catch (Exception e) {

        }
        // Exceptions are swallowed, so any error also yields 0.
        return result;
    }

//============================播放文件===========================
//    0文字
//    1图片
//    2语音
//    3视频

    //多媒体文件
    private ArrayList<PictureMap> pictureList = new ArrayList<>();
    //缓存上一个语言的位置
    private int positionCache = -1;

    /**
     * 控件点击事件
     *
     * @param position
     */
    @Override
    public void onChatClickMedia(final int position) {
        // Handles a tap on a media item; message types are 0 text, 1 image, 2 voice, 3 video.
        String fileName = localFileName(adapter.getItem(position).getFileName());
        String messageContent = adapter.getItem(position).getMessageContent();
        int messageType = adapter.getItem(position).getMessageType();
        // Needs both a usable local name and a remote address in messageContent, otherwise a
        // not-found toast is shown.
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(messageContent)) {
            ToastUtils.makeToastShort("网络文件不存在");
            return;
        }

        // Images open a gallery of all image items, starting at the tapped one.
        if (messageType == 1) {
            playPicture(fileName);
        }
        // Videos play from the remote address, not from a local copy.
        if (messageType == 3) {
            playVideo(messageContent);
        }
        if (messageType == 2) {
            // Voice plays from a local file when FileUtils finds one by name; otherwise it is
            // downloaded first.
            File file = FileUtils.isExists(fileName);
            if (file != null) {
                playVoice(file, position);
            } else {
                // The download target is the path FileUtils.fileName builds for that name, the
                // same name the lookup above uses.
                downloadFile(messageContent, FileUtils.fileName(fileName), position, messageType);
            }
        }
    }


    /**
     * 取文件名中最后一段，不含目录部分
     *
     * @param fileName
     * @return
     */
    private static String localFileName(String fileName) {
        // Keeps only the last path segment; null stays null and "." or ".." becomes empty, which
        // callers treat as no file.
        if (fileName == null) {
            return null;
        }
        // For example "a/b/c.amr" gives "c.amr" and "dir/.." gives "..", which the next check
        // turns into "".
        String name = new File(fileName).getName();
        // Rejects segments that would refer to a directory rather than a file.
        if (".".equals(name) || "..".equals(name)) {
            return "";
        }
        return name;
    }

    /**
     * 下载文件
     *
     * @param messageContent 远程地址
     * @param path           本地路径
     * @param position       position
     */
    private void downloadFile(String messageContent, String path, final int position, final int messageType) {
        // path must have a parent directory; it is created if missing before the download starts.
        File downloadFile = new File(path);
        File downloadFileDir = downloadFile.getParentFile();
        if (!downloadFileDir.exists()) {
            downloadFileDir.mkdirs();
        }

        // Downloads messageContent into the parent directory under the file's name.
        MyOkHttp.getInstance().download(this, messageContent, downloadFileDir.getAbsolutePath(),
                downloadFile.getName(), new DownloadResponseHandler() {
                    @Override
                    public void onFinish(File download_file) {
                        // Only voice downloads start playback; position is the item that was
                        // tapped.
                        if (messageType == 2) {
                            playVoice(download_file, position);
                        }
                    }

                    @Override
                    public void onProgress(long currentBytes, long totalBytes) {

                    }

                    // Progress and failure are ignored, so a failed voice download gives no
                    // feedback.
                    @Override
                    public void onFailure(String error_msg) {

                    }
                });
    }

    /**
     * 播放图片
     *
     * @param fileName
     */
    private void playPicture(final String fileName) {
        // The gallery list is rebuilt on every call.
        pictureList.clear();

        //暂停音频
        if (MediaPlayerManager.isPlay()) {
            // A playing voice is paused and its item's animation cleared before leaving the
            // screen.
            MediaPlayerManager.pause();
            adapter.getItem(positionCache).setPlayAnimation(false);
            adapter.notifyDataSetChanged();
        }

        // Every image item in the adapter goes into the gallery, in adapter order.
        int size = adapter.getCount();
        int index = 0;
        for (int i = 0; i < size; i++) {
            // Only type 1 items are collected.
            if (adapter.getItem(i).getMessageType() == 1) {
                PictureMap pictureMap = new PictureMap();
                String itemFileName = localFileName(adapter.getItem(i).getFileName());
                // An existing local file is preferred; its path goes in as the content to display.
                File file = TextUtils.isEmpty(itemFileName) ? null : FileUtils.isExists(itemFileName);
                if (file != null) {
                    pictureMap.setFileName(itemFileName);
                    pictureMap.setMessageContent(FileUtils.fileName(itemFileName));
                    pictureList.add(pictureMap);
                } else {
                    pictureMap.setFileName(itemFileName);
                    // Without a local copy the remote address is used instead.
                    pictureMap.setMessageContent(adapter.getItem(i).getMessageContent());
                    pictureList.add(pictureMap);
                }

                // The tapped name picks the start index; with several matches the last one wins,
                // and with none the gallery starts at 0. Example: images at positions 2, 5 and 9
                // with 5 tapped give index 1.
                if (fileName.equals(pictureMap.getFileName())) {
                    index = pictureList.size() - 1;
                }
            }
        }

        // An empty gallery shows a load-failure toast instead of opening the viewer.
        if (pictureList != null && pictureList.size() >= 1) {
            Intent intent = new Intent(this, PictureShowActivity.class);
            intent.putParcelableArrayListExtra("pictureList", pictureList);
            intent.putExtra("index", index);
            startActivity(intent);
        } else {
            ToastUtils.makeToastShort("图片加载失败");
        }
    }

    /**
     * 播放视频
     *
     * @param path
     */
    private void playVideo(String path) {
        // Pauses a playing voice and clears its animation before opening the player.
        if (MediaPlayerManager.isPlay()) {
            MediaPlayerManager.pause();
            adapter.getItem(positionCache).setPlayAnimation(false);
            adapter.notifyDataSetChanged();
        }

        // Passes the path or address straight to the video screen.
        Intent intent = new Intent(this, VideoPlayActivity.class);
        intent.putExtra("path", path);
        startActivity(intent);
    }

    /**
     * 播放录音
     *
     * @param file
     * @param position
     */
    private void playVoice(final File file, final int position) {
        // positionCache is -1 before any voice has played; a different position starts that item
        // and stops the previous item's animation.
        if (positionCache == -1 || positionCache != position) {//播放中与点击的不是同一个位置
            // The old item's animation is cleared only when one was playing before.
            if (positionCache != -1)
                adapter.getItem(positionCache).setPlayAnimation(false);

            // The animation flag drives the adapter's display of the item being played.
            adapter.getItem(position).setPlayAnimation(true);
            adapter.notifyDataSetChanged();
            // On completion the listener clears the animation at positionCache, which by then
            // holds this position because it is set at the end of this method.
            MediaPlayerManager.playSound(file.getAbsolutePath(), new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    adapter.getItem(positionCache).setPlayAnimation(false);
                    adapter.notifyDataSetChanged();
                }
            });
        } else {//播放中与点击的是同一个位置
            // A second tap on the playing item pauses it; a tap on a paused item calls playSound
            // again.
            if (MediaPlayerManager.isPlay()) {
                MediaPlayerManager.pause();
                adapter.getItem(positionCache).setPlayAnimation(false);
                adapter.notifyDataSetChanged();
            } else {
                adapter.getItem(position).setPlayAnimation(true);
                adapter.notifyDataSetChanged();
                MediaPlayerManager.playSound(file.getAbsolutePath(), new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        adapter.getItem(positionCache).setPlayAnimation(false);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }

        // Recorded for every call so the next tap can tell the same item from a new one.
        positionCache = position;
    }

    //输入内容变化时切换发送按钮
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Only afterTextChanged does work; the other two watcher methods are empty.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Whitespace-only text counts as empty: the media button shows and send hides. Otherwise
        // the media button turns INVISIBLE, keeping its space in the layout.
        if (TextUtils.isEmpty(s.toString().trim())) {
            img_file_chat.setVisibility(View.VISIBLE);
            tv_send_chat.setVisibility(View.GONE);
        } else {
            img_file_chat.setVisibility(View.INVISIBLE);
            tv_send_chat.setVisibility(View.VISIBLE);
        }
    }

    /***
     * 按下事件
     *
     * @param v
     * @param event
     * @return
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Hides the keyboard and media panel on any touch of the list.
        KeyboardUtils.setHide(v);
        lLayout_file_chat.setVisibility(View.GONE);
        // Returning false leaves the touch to the list, so scrolling and item clicks still work.
        return false;
    }

    /**
     * Compresses a picked video off the main thread, then uploads it or flags the pending item;
     * the fields are set at construction, right after messageShow added that item.
     */
    public class CompressTask extends AsyncTask<String, Void, OnlyCompressOverBean> {
        //压缩中的视频消息及其位置(压缩期间可能又发了别的消息)
        private final ChatMessage message = chatMessage;
        /**
         * Size taken at construction, so count - 1 stays the video's index even if more messages
         * are added during compression.
         */
        private final int count = adapter.getCount();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected OnlyCompressOverBean doInBackground(String... param) {
            // Compression settings: H.264 with automatic bitrate, 15 frames per second, scale 2.0,
            // and a thumbnail capture at 1.
            final LocalMediaConfig config = new LocalMediaConfig.Buidler()
                    .setVideoPath(param[0])
                    .captureThumbnailsTime(1)
                    .doH264Compress(new AutoVBRMode())
                    .setFramerate(15)
                    .setScale(2.0f)
                    .build();
            // Runs on a background thread; the result reaches onPostExecute on the main thread.
            return new LocalMediaCompress(config).startCompress();
        }

        @Override
        protected void onPostExecute(OnlyCompressOverBean onlyCompressOverBean) {
            super.onPostExecute(onlyCompressOverBean);
            // A null result or missing output path is handled like a missing file.
            File compressedFile = onlyCompressOverBean == null || onlyCompressOverBean.getVideoPath() == null
                    ? null : new File(onlyCompressOverBean.getVideoPath());
            if (compressedFile != null && compressedFile.exists()) {
                // Integer division drops partial megabytes, so files of 10,485,760 bytes and up
                // are refused; 10,485,759 bytes gives 9 and is sent.
                if ((compressedFile.length() / 1024 / 1024) >= 10) {//大于10M
                    ToastUtils.makeToastShort("视频文件大于10M，服务端不支持");

                    // The oversized video stays in the list, marked failed.
                    message.setSend(false);
                    message.setErr(true);
                    //更新数据
                    adapter.setItemData(count - 1, message);
                } else {
                    // The compressed file, not the original, is uploaded, and its measured
                    // duration is sent with it.
                    sendMessage("3", TimeUtils.timeToStrMS(getMp4Duration(compressedFile)) + "''",
                            FileUtils.getDataSize(compressedFile.length()),
                            "", compressedFile, count);
                }
            } else {//压缩失败
                // When compression yields no file, the pending item is marked failed and nothing
                // is uploaded.
                message.setSend(false);
                message.setErr(true);
                adapter.setItemData(count - 1, message);
            }
        }
    }
}
