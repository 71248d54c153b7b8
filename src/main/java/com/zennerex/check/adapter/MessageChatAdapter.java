/*
 * Feeds a ListView of chat messages, drawing each row with one of two layouts. Messages whose
 * sender id equals the signed-in user's id use the right-hand layout, and all others use the
 * left-hand one. getView inflates a layout only for a fresh row and caches its views in a
 * ViewHolder kept as the row's tag. It then rebinds the time, name, avatar, sending and error
 * state, and one of four content panels chosen by message type. The backing list is shared with
 * the caller, and every mutator ends in notifyDataSetChanged so the list redraws. Taps on picture,
 * voice and video panels carry the row position in the view tag and are forwarded to the
 * OnChatClickListener.
 */
package com.zennerex.check.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennerex.check.R;
import com.zennerex.check.app.App;
import com.zennerex.check.model.ChatMessage;
import com.zennerex.check.utils.TimeUtils;
import com.zennerex.check.utils.UserInfoManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天消息适配器
 *
 */
public class MessageChatAdapter extends BaseAdapter implements View.OnClickListener{

    /**
     * Used to inflate both row layouts and to load the sending animation on every bind.
     */
    private Context context;
    /**
     * Backing list. When the caller passes a list, that same object is kept rather than copied, so
     * the caller and the adapter see each other's changes.
     */
    private List<ChatMessage> data;

    /**
     * Gets the row position of a tapped media panel. onClick calls it directly, so a listener must
     * be supplied before any media row can be tapped.
     */
    private OnChatClickListener onChatClickListener;

    public MessageChatAdapter(List<ChatMessage> data, Context context,
            OnChatClickListener onChatClickListener) {
        this.context = context;
        this.onChatClickListener = onChatClickListener;
        // A null list becomes an empty one, so getItem and getItemViewType always work on a real
        // list.
        if (data == null) {
            this.data = new ArrayList<ChatMessage>();
        } else {
            this.data = data;
        }
    }

    /**
     * Puts the given batch in front of the messages already shown. The current messages are
     * appended to the argument, then the backing list is emptied and refilled from it. For
     * example, shown [c, d] plus argument [a, b] gives [a, b, c, d]. The argument list itself ends
     * up holding the merged content. A null or empty batch is ignored and triggers no redraw.
     */
    public void addListData(List<ChatMessage> data) {
        if (data != null && data.size() > 0) {
            data.addAll(this.data);
            this.data.clear();
            this.data.addAll(data);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Appends at the end of the list, which is the bottom row, and redraws.
     */
    public void addItemData(ChatMessage chatMessage) {
        data.add(chatMessage);
        this.notifyDataSetChanged();
    }

    /**
     * Replaces one message in place. index must lie in 0..size-1, or List.set throws
     * IndexOutOfBoundsException.
     */
    public void setItemData(int index, ChatMessage chatMessage) {
        data.set(index, chatMessage);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Row count is simply the list size, so an empty list shows no rows.
        return data != null ? data.size() : 0;
    }

    @Override
    public ChatMessage getItem(int position) {
        // Returns the live list element, so the caller can change a message and then redraw.
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever addListData inserts messages in
        // front.
        return position;
    }

    /**
     * These instance fields still work as case labels in getView because they are final with
     * constant initializers. Their values 0 and 1 must stay below getViewTypeCount.
     */
    private final int RIGHT = 0;
    private final int LEFT = 1;

    /**
     * Chooses the layout by comparing the sender id string with the current user's numeric id
     * turned into a string. For example, user id 42 matches fromID "42" and gets RIGHT, while
     * "042" does not match and gets LEFT. The sender id is dereferenced, so every message needs
     * one.
     */
    public int getItemViewType(int position) {
        if (data.get(position).getFromID().equals(
                String.valueOf(UserInfoManager.getInstance().getUserInfo().getUserId()))) {
            return RIGHT;
        } else {
            return LEFT;
        }
    }

    /**
     * Must equal the number of distinct values getItemViewType returns. ListView then keeps
     * separate recycle pools and never hands a left-hand row to the right-hand branch.
     */
    public int getViewTypeCount() {
        return 2;// 分别主要是两种布局
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        ViewHolder holder = null;
        // Only a fresh row inflates a layout and looks up its views. A recycled convertView comes
        // from the same type's pool, so its tagged holder has the matching side's fields filled.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case RIGHT:
                    // attachToRoot is false so the row takes its layout params from the list
                    // without being added to it; the ListView attaches it itself.
                    convertView = LayoutInflater.from(context).inflate(
                            R.layout.activity_chat_right_item, parent, false);
                    holder.tv_time_right_chat = convertView
                            .findViewById(R.id.tv_time_right_chat);
                    holder.tv_name_right_chat = convertView
                            .findViewById(R.id.tv_name_right_chat);
                    holder.img_err_right_chat = convertView
                            .findViewById(R.id.img_err_right_chat);
                    holder.img_send_right_chat = convertView
                            .findViewById(R.id.img_send_right_chat);
                    holder.fLayout_video_right_chat = convertView
                            .findViewById(R.id.fLayout_video_right_chat);
                    holder.img_video_right_chat = convertView
                            .findViewById(R.id.img_video_right_chat);
                    holder.tv_size_video_right_chat = convertView
                            .findViewById(R.id.tv_size_video_right_chat);
                    holder.tv_time_video_right_chat = convertView
                            .findViewById(R.id.tv_time_video_right_chat);
                    holder.pb_down_video_right_chat = convertView
                            .findViewById(R.id.pb_down_video_right_chat);
                    holder.img_pic_right_chat = convertView
                            .findViewById(R.id.img_pic_right_chat);
                    holder.lLayout_music_right_chat = convertView
                            .findViewById(R.id.lLayout_music_right_chat);
                    holder.tv_time_music_right_chat = convertView
                            .findViewById(R.id.tv_time_music_right_chat);
                    holder.img_music_right_chat = convertView
                            .findViewById(R.id.img_music_right_chat);
                    holder.tv_text_right_chat = convertView
                            .findViewById(R.id.tv_text_right_chat);
                    holder.img_icon_right_chat = convertView
                            .findViewById(R.id.img_icon_right_chat);
                    // Storing the holder as the tag lets later binds of this recycled row skip
                    // every findViewById call.
                    convertView.setTag(holder);
                    break;
                case LEFT:
                    convertView = LayoutInflater.from(context).inflate(
                            R.layout.activity_chat_left_item, parent, false);
                    holder.tv_time_left_chat = convertView
                            .findViewById(R.id.tv_time_left_chat);
                    holder.tv_name_left_chat = convertView
                            .findViewById(R.id.tv_name_left_chat);
                    holder.img_err_left_chat = convertView
                            .findViewById(R.id.img_err_left_chat);
                    holder.img_send_left_chat = convertView
                            .findViewById(R.id.img_send_left_chat);
                    holder.fLayout_video_left_chat = convertView
                            .findViewById(R.id.fLayout_video_left_chat);
                    holder.img_video_left_chat = convertView
                            .findViewById(R.id.img_video_left_chat);
                    holder.tv_size_video_left_chat = convertView
                            .findViewById(R.id.tv_size_video_left_chat);
                    holder.tv_time_video_left_chat = convertView
                            .findViewById(R.id.tv_time_video_left_chat);
                    holder.pb_down_video_left_chat = convertView
                            .findViewById(R.id.pb_down_video_left_chat);
                    holder.img_pic_left_chat = convertView
                            .findViewById(R.id.img_pic_left_chat);
                    holder.lLayout_music_left_chat = convertView
                            .findViewById(R.id.lLayout_music_left_chat);
                    holder.tv_time_music_left_chat = convertView
                            .findViewById(R.id.tv_time_music_left_chat);
                    holder.img_music_left_chat = convertView
                            .findViewById(R.id.img_music_left_chat);
                    holder.tv_text_left_chat = convertView
                            .findViewById(R.id.tv_text_left_chat);
                    holder.img_icon_left_chat = convertView
                            .findViewById(R.id.img_icon_left_chat);
                    convertView.setTag(holder);
                    break;
            }
        } else {
            // Reuses the cached views. Every field written below must be reset on each bind,
            // because the view still shows the previous message it held.
            holder = (ViewHolder) convertView.getTag();
        }
        // 对视图元素赋值
        String time = TimeUtils.timeRule(getItem(position).getMessageTime(),
                App.year + "-" + (App.month + 1) + "-" + App.day);
        // The time label above is given today's date as year-month-day, with the month increased
        // by one and no zero padding; month 2 and day 7 give "-3-7". Each branch below sets the
        // visibility of every status icon and panel explicitly, because recycled rows keep the
        // prior state.
        switch (type) {
            case RIGHT:

                holder.tv_time_right_chat.setText(time);
                holder.tv_name_right_chat.setText(getItem(position).getUsername());
                // The avatar is loaded asynchronously with the shared options from App, so a
                // recycled row may briefly show the previous avatar.
                ImageLoader.getInstance().displayImage(getItem(position).getHeadImageUrl(),
                        holder.img_icon_right_chat, App.yuanxingOptions);
                // A new animation is loaded on every bind, and the linear interpolator makes it
                // play at a constant rate.
                Animation anim = AnimationUtils.loadAnimation(context, R.anim.anim);
                anim.setInterpolator(new LinearInterpolator());
                // While sending, the indicator is shown and animated. Otherwise it is hidden and
                // its animation cleared, since a recycled view would keep running the previous
                // row's animation.
                if (getItem(position).isSend()) {
                    holder.img_send_right_chat.setVisibility(View.VISIBLE);
                    holder.img_send_right_chat.startAnimation(anim);
                } else {
                    holder.img_send_right_chat.setVisibility(View.GONE);
                    holder.img_send_right_chat.clearAnimation();
                }
                // The error icon is toggled both ways for the same recycling reason.
                if (getItem(position).isErr()) {
                    holder.img_err_right_chat.setVisibility(View.VISIBLE);
                } else {
                    holder.img_err_right_chat.setVisibility(View.GONE);
                }

                // Exactly one of the four content panels is made visible for each type. A type
                // other than 0–3 changes none of them, leaving whatever the recycled row showed
                // before.
                if (getItem(position).getMessageType() == 0) { // 文字消息
                    holder.tv_text_right_chat.setVisibility(View.VISIBLE);
                    holder.tv_text_right_chat.setText(getItem(position).getMessageContent());
                    holder.lLayout_music_right_chat.setVisibility(View.GONE);
                    holder.img_pic_right_chat.setVisibility(View.GONE);
                    holder.fLayout_video_right_chat.setVisibility(View.GONE);
                } else if (getItem(position).getMessageType() == 1) { // 图片消息
                    holder.tv_text_right_chat.setVisibility(View.GONE);
                    holder.lLayout_music_right_chat.setVisibility(View.GONE);
                    holder.img_pic_right_chat.setVisibility(View.VISIBLE);
                    holder.fLayout_video_right_chat.setVisibility(View.GONE);
                    // Clickable panels store the row position as their tag, and onClick reads it
                    // back as an Integer. The tag is refreshed on every bind because the view may
                    // now show a different row.
                    holder.img_pic_right_chat.setOnClickListener(this);
                    holder.img_pic_right_chat.setTag(position);
                    ImageLoader.getInstance().displayImage(getItem(position).getThumbImage(), holder.img_pic_right_chat);
                } else if (getItem(position).getMessageType() == 2) { // 声音消息
                    holder.lLayout_music_right_chat.setVisibility(View.VISIBLE);
                    holder.tv_text_right_chat.setVisibility(View.GONE);
                    holder.img_pic_right_chat.setVisibility(View.GONE);
                    holder.fLayout_video_right_chat.setVisibility(View.GONE);
                    // The duration is shown as given, so getDuration must already be display text.
                    holder.tv_time_music_right_chat.setText(getItem(position).getDuration());
                    holder.lLayout_music_right_chat.setOnClickListener(this);
                    holder.lLayout_music_right_chat.setTag(position);

                    // The icon's background must be an AnimationDrawable from the layout, or this
                    // cast fails.
                    AnimationDrawable animationDrawable = (AnimationDrawable) holder.img_music_right_chat
                            .getBackground();
                    // A playing row loops its frames. Other rows are reset to frame 0 and stopped,
                    // so a recycled row never stays frozen on a middle frame.
                    if (getItem(position).isPlayAnimation()) {
                        animationDrawable.setOneShot(false);
                        animationDrawable.start();
                    } else {
                        animationDrawable.selectDrawable(0);
                        animationDrawable.stop();
                    }

                } else if (getItem(position).getMessageType() == 3) { // 视频消息（录屏文件消息）
                    holder.tv_text_right_chat.setVisibility(View.GONE);
                    holder.lLayout_music_right_chat.setVisibility(View.GONE);
                    holder.img_pic_right_chat.setVisibility(View.GONE);
                    // The download bar starts hidden on every bind. Its tag holds the message
                    // content string rather than a position, and the bar gets no click listener,
                    // so onClick's Integer cast never sees it.
                    holder.pb_down_video_right_chat.setVisibility(View.GONE);
                    // File size and duration are set as text taken straight from the message.
                    holder.tv_size_video_right_chat.setText(getItem(position).getFileSize());
                    holder.tv_time_video_right_chat.setText(getItem(position).getDuration());
                    holder.fLayout_video_right_chat.setVisibility(View.VISIBLE);
                    holder.fLayout_video_right_chat.setOnClickListener(this);
                    holder.fLayout_video_right_chat.setTag(position);
                    holder.pb_down_video_right_chat.setTag(getItem(position).getMessageContent());
                }
                break;
            // Mirrors the RIGHT branch step for step, using the left-hand views.
            case LEFT:
                holder.tv_time_left_chat.setText(time);
                holder.tv_name_left_chat.setText(getItem(position).getUsername());
                ImageLoader.getInstance().displayImage(getItem(position).getHeadImageUrl(),
                        holder.img_icon_left_chat, App.yuanxingOptions);
                // Loaded separately from anim because each switch branch needs its own local
                // variable.
                Animation anim2 = AnimationUtils.loadAnimation(context, R.anim.anim);
                anim2.setInterpolator(new LinearInterpolator());
                if (getItem(position).isSend()) {
                    holder.img_send_left_chat.setVisibility(View.VISIBLE);
                    holder.img_send_left_chat.startAnimation(anim2);
                } else {
                    holder.img_send_left_chat.setVisibility(View.GONE);
                    holder.img_send_left_chat.clearAnimation();
                }

                // Toggled both ways, like the right side, so a recycled row drops a stale error
                // icon.
                if (getItem(position).isErr()) {
                    holder.img_err_left_chat.setVisibility(View.VISIBLE);
                } else {
                    holder.img_err_left_chat.setVisibility(View.GONE);
                }
                if (getItem(position).getMessageType() == 0) { // 文字消息
                    holder.tv_text_left_chat.setVisibility(View.VISIBLE);
                    holder.tv_text_left_chat.setText(getItem(position).getMessageContent());
                    holder.lLayout_music_left_chat.setVisibility(View.GONE);
                    holder.img_pic_left_chat.setVisibility(View.GONE);
                    holder.fLayout_video_left_chat.setVisibility(View.GONE);
                } else if (getItem(position).getMessageType() == 1) { // 图片消息
                    holder.tv_text_left_chat.setVisibility(View.GONE);
                    holder.lLayout_music_left_chat.setVisibility(View.GONE);
                    holder.img_pic_left_chat.setVisibility(View.VISIBLE);
                    holder.fLayout_video_left_chat.setVisibility(View.GONE);
                    holder.img_pic_left_chat.setOnClickListener(this);
                    holder.img_pic_left_chat.setTag(position);
                    ImageLoader.getInstance().displayImage(getItem(position).getThumbImage(), holder.img_pic_left_chat);
                } else if (getItem(position).getMessageType() == 2) { // 声音消息
                    holder.lLayout_music_left_chat.setVisibility(View.VISIBLE);
                    holder.tv_text_left_chat.setVisibility(View.GONE);
                    holder.img_pic_left_chat.setVisibility(View.GONE);
                    holder.fLayout_video_left_chat.setVisibility(View.GONE);
                    holder.tv_time_music_left_chat.setText(getItem(position).getDuration());
                    holder.lLayout_music_left_chat.setOnClickListener(this);
                    holder.lLayout_music_left_chat.setTag(position);
                    // The same AnimationDrawable requirement and frame-reset rule as the
                    // right-hand voice icon.
                    AnimationDrawable animationDrawable = (AnimationDrawable) holder.img_music_left_chat
                            .getBackground();
                    if (getItem(position).isPlayAnimation()) {
                        animationDrawable.setOneShot(false);
                        animationDrawable.start();
                    } else {
                        animationDrawable.selectDrawable(0);
                        animationDrawable.stop();
                    }

                } else if (getItem(position).getMessageType() == 3) { // 视频消息（录屏文件消息）
                    holder.tv_text_left_chat.setVisibility(View.GONE);
                    holder.lLayout_music_left_chat.setVisibility(View.GONE);
                    holder.img_pic_left_chat.setVisibility(View.GONE);
                    // Hidden on every bind, like the right side, and tagged below with the message
                    // content.
                    holder.pb_down_video_left_chat.setVisibility(View.GONE);
                    holder.tv_size_video_left_chat.setText(getItem(position).getFileSize());
                    holder.tv_time_video_left_chat.setText(getItem(position).getDuration());
                    holder.fLayout_video_left_chat.setVisibility(View.VISIBLE);
                    holder.fLayout_video_left_chat.setOnClickListener(this);
                    holder.fLayout_video_left_chat.setTag(position);
                    holder.pb_down_video_left_chat.setTag(getItem(position).getMessageContent());
                }
                break;
        }
        return convertView;
    }

    /**
     * One holder type serves both layouts. Only the fields for the inflated side are set, and the
     * other side's fields stay null.
     */
    public class ViewHolder {
        TextView tv_time_left_chat;// 时间
        TextView tv_name_left_chat;// 昵称
        ImageView img_err_left_chat;// 消息错误状态图标
        ImageView img_send_left_chat;// 消息发送中状态动画图标
        // 录屏视频进度布局
        RelativeLayout fLayout_video_left_chat;
        ImageView img_video_left_chat;// 录屏图片
        TextView tv_size_video_left_chat;// 录屏文件大小
        TextView tv_time_video_left_chat;// 录屏文件播放时间
        // 录屏下载进度条
        ProgressBar pb_down_video_left_chat;
        ImageView img_pic_left_chat;// 普通图片消息
        // 语音消息布局
        LinearLayout lLayout_music_left_chat;
        TextView tv_time_music_left_chat;// 语音消息时长
        ImageView img_music_left_chat;// 语音播放动画图标
        TextView tv_text_left_chat;// 文字消息
        ImageView img_icon_left_chat;// 用户头像

        TextView tv_time_right_chat;// 时间
        TextView tv_name_right_chat;// 昵称
        ImageView img_err_right_chat;// 消息错误状态图标
        ImageView img_send_right_chat;// 消息发送中状态动画图标
        // 录屏视频进度布局
        RelativeLayout fLayout_video_right_chat;
        ImageView img_video_right_chat;// 录屏图片
        TextView tv_size_video_right_chat;// 录屏文件大小
        TextView tv_time_video_right_chat;// 录屏文件播放时间
        // 录屏下载进度条
        ProgressBar pb_down_video_right_chat;
        ImageView img_pic_right_chat;// 普通图片消息
        // 语音消息布局
        LinearLayout lLayout_music_right_chat;
        TextView tv_time_music_right_chat;// 语音消息时长
        ImageView img_music_right_chat;// 语音播放动画图标
        TextView tv_text_right_chat;// 文字消息
        ImageView img_icon_right_chat;// 用户头像


    }

    @Override
    public void onClick(View v) {
        // Every view that gets this adapter as its listener carries an Integer position tag set
        // during getView, so the cast holds for those views.
        int position = (Integer) v.getTag();
        // All six panels go to the same callback with only the position. The receiver has to look
        // up the message, for example through getItem, to tell picture, voice and video apart.
        switch (v.getId()) {
            case R.id.lLayout_music_left_chat: // 语音
                onChatClickListener.onChatClickMedia(position);
                break;
            case R.id.lLayout_music_right_chat:
                onChatClickListener.onChatClickMedia(position);
                break;
            case R.id.img_pic_left_chat: // 图片查看
                onChatClickListener.onChatClickMedia(position);
                break;
            case R.id.img_pic_right_chat:
                onChatClickListener.onChatClickMedia(position);
                break;
            case R.id.fLayout_video_left_chat: // 点击进入视频播放界面
                onChatClickListener.onChatClickMedia(position);
                break;
            case R.id.fLayout_video_right_chat:
                onChatClickListener.onChatClickMedia(position);
                break;
        }
    }

    /**
     * Callback for taps on picture, voice or video panels. It receives the adapter position of the
     * tapped row.
     */
    public interface OnChatClickListener {
        /**
         * 点击媒体消息跳转接口
         *
         * @param position
         */
        void onChatClickMedia(int position);
    }

}
