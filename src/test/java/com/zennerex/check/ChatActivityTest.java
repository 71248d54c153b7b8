/*
 * Robolectric tests of ChatActivity: loading and paging history, sending text, photo, video and
 * voice, failed sends, the voice button, the picture viewer, and pushed messages. open sets the
 * replies for the record and read endpoints, starts the activity and checks the first requests.
 * textRow renders adapter rows to find which side a message is on. parts reads back the multipart
 * body the app sent, and chooseEye walks the attachment menu and eye popup. A sent row counts as
 * done once its isSend flag clears; a failed one also has isErr set.
 */
package com.zennerex.check;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zennerex.check.adapter.MessageChatAdapter;
import com.zennerex.check.model.PictureMap;
import com.zennerex.check.ui.activity.ChatActivity;
import com.zennerex.check.ui.activity.PictureShowActivity;
import com.zennerex.check.ui.view.AudioRecorderButton;
import com.zennerex.check.utils.FileUtils;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.jpush.android.api.JPushInterface;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatActivityTest extends RobolectricCase {

    /**
     * These are the server paths for history pages, marking messages read, and sending one
     * message.
     */
    private static final String RECORD = "/app2/patient/getMessageRecord.shtml";
    private static final String READ = "/app2/patient/updateStatus.shtml";
    private static final String SEND = "/app2/patient/sendMessage.shtml";

    private ChatActivity chat;
    private ListView list;
    private MessageChatAdapter adapter;

    /**
     * Sender "1" is the logged-in patient, so those rows are drawn on the right. The types used
     * below are 0 text, 1 picture, 2 voice and 3 video, and every message shares one time and a
     * 2'' duration.
     */
    private static String msg(String fromID, int type, String content, String fileName) {
        return "{\"fromID\":\"" + fromID + "\",\"username\":\"u" + fromID + "\",\"messageType\":" + type
                + ",\"messageTime\":1700000000,\"messageContent\":\"" + content + "\",\"fileName\":\""
                + fileName + "\",\"duration\":\"2''\"}";
    }

    /**
     * Wraps the messages as a status-0 reply.
     */
    private static String page(String... messages) {
        return "{\"status\":0,\"messages\":[" + TextUtils.join(",", messages) + "]}";
    }

    /** The logged-in patient (id 1) opens the chat on this first page; it loads and is marked read. */
    private void open(String... messages) {
        logIn();
        answer(RECORD, page(messages));
        answer(READ, "{\"status\":0}");
        chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        list = chat.findViewById(R.id.lv_chat);
        adapter = (MessageChatAdapter) list.getAdapter();
        // Opening must ask for page 1 of the user's history and then mark it read.
        Map<String, String> asked = params(request(RECORD));
        assertEquals("1", asked.get("userId"));
        assertEquals("1", asked.get("page"));
        assertEquals("1", params(request(READ)).get("userId"));
        assertEquals(messages.length, adapter.getCount());
    }

    /**
     * A null convertView makes the adapter inflate a fresh row on every call.
     */
    private View row(int position) {
        return adapter.getView(position, null, list);
    }

    /** "right <text>" or "left <text>": the side a text row is drawn on. */
    private String textRow(int position) {
        TextView right = row(position).findViewById(R.id.tv_text_right_chat);
        // Only an own-message row has the right-side text view, so a null lookup means the other
        // party's row.
        return right != null ? "right " + right.getText()
                : "left " + ((TextView) row(position).findViewById(R.id.tv_text_left_chat)).getText();
    }

    /** The multipart fields the app sent; a file part gives its file name. */
    private static Map<String, String> parts(RecordedRequest request) {
        Map<String, String> parts = new HashMap<>();
        // Each match takes a part name, an optional filename, skips header lines up to the blank
        // line, and then takes the body up to the next CR. Example: name="file";
        // filename="eye.jpg" gives file to eye.jpg, and a messageType part with body 1 gives "1".
        // Only the first line of a value is kept.
        Matcher m = Pattern.compile("name=\"([^\"]+)\"(?:; filename=\"([^\"]*)\")?\r\n(?:[^\r\n]+\r\n)*\r\n([^\r]*)")
                .matcher(request.getBody().readUtf8());
        while (m.find()) {
            parts.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        return parts;
    }

    /** Chooses the eye in the popup of a photo/video button; returns what was started for a result. */
    private Intent chooseEye(int button, int eye) {
        // The attachment icon reveals the photo and video buttons; each opens an eye-choice popup,
        // which must close once an eye is tapped.
        chat.findViewById(R.id.img_file_chat).performClick();
        chat.findViewById(button).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(eye).performClick();
        assertFalse(popup.isShowing());
        return shadowOf(chat).getNextStartedActivityForResult().intent;
    }

    private static File file(String name, long length) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength makes a file of that size filled with zeros; only its length matters to
            // the size checks.
            out.setLength(length);
        }
        return file;
    }

    @Test
    public void historyMarkedReadOwnOnRightAndPullLoadsOlderPage() {
        open(msg("1", 0, "眼睛有点干", ""), msg("10", 0, "请按时复查", ""));
        assertEquals("right 眼睛有点干", textRow(0));
        assertEquals("left 请按时复查", textRow(1));

        answer(RECORD, page(msg("10", 0, "欢迎咨询", "")));
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(
                chat.findViewById(R.id.refresh_chat), "mListener")).onRefresh();
        // A pull asks for the next page number.
        assertEquals("2", params(request(RECORD)).get("page"));
        await(() -> adapter.getCount() == 3);
        // The older page is inserted above the loaded messages, at position 0.
        assertEquals("left 欢迎咨询", textRow(0));
    }

    @Test
    public void sendTextShowsTheSentMessageOnTheRight() {
        open(msg("10", 0, "请按时复查", ""));
        answer(SEND, "{\"status\":0,\"message\":" + msg("1", 0, "好的，谢谢", "") + "}");
        EditText input = chat.findViewById(R.id.ed_text_chat);
        // The surrounding spaces are trimmed from the sent content, and the input is cleared after
        // sending.
        input.setText(" 好的，谢谢 ");
        chat.findViewById(R.id.tv_send_chat).performClick();

        Map<String, String> sent = parts(request(SEND));
        assertEquals("0", sent.get("messageType"));
        assertEquals("好的，谢谢", sent.get("messageContent"));
        assertEquals("1", sent.get("fromID"));
        assertEquals("", input.getText().toString());
        // The new row sits at position 1 in the sending state until the reply arrives.
        await(() -> !adapter.getItem(1).isSend());
        assertEquals("right 好的，谢谢", textRow(1));
    }

    @Test
    public void galleryPhotoOfChosenEyeIsUploadedAsType1() throws IOException {
        open(msg("10", 0, "请拍张照片", ""));
        // The reply names the stored file "srv.jpg", and the local picture is expected to be kept
        // under that name.
        answer(SEND, "{\"status\":0,\"message\":" + msg("1", 1, "http://chat.example:88/f/srv.jpg", "srv.jpg") + "}");
        Intent pick = chooseEye(R.id.tv_photo_chat, R.id.left_eye);
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        File jpg = file("eye.jpg", 0);
        // A real encoded JPEG is written rather than a blank file.
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));

        Map<String, String> sent = parts(request(SEND));
        assertEquals("1", sent.get("messageType"));
        // The left eye is sent as eyeType 1, and the file part carries the picked file's own name.
        assertEquals("1", sent.get("eyeType"));
        assertEquals("eye.jpg", sent.get("file"));
        await(() -> !adapter.getItem(1).isSend());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.img_pic_right_chat).getVisibility());
        // After upload, a copy of the same size exists in FileUtils' folder under the server's
        // name.
        assertEquals(jpg.length(), FileUtils.isExists("srv.jpg").length());
    }

    @Test
    public void chosenVideoOver10MbIsRefused() throws IOException {
        open(msg("10", 0, "请拍段视频", ""));
        Intent pick = chooseEye(R.id.tv_shot_chat, R.id.right_eye);
        // 11L << 20 is 11 MiB, above the 10 MB limit.
        File mp4 = file("eye.mp4", 11L << 20);
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(mp4)));

        await(() -> "视频文件大于10M，服务端不支持".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, adapter.getCount());
        // The refused video still gets its own row, typed as video and marked as an error.
        assertEquals(3, adapter.getItem(1).getMessageType());
        assertTrue(adapter.getItem(1).isErr());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.img_err_right_chat).getVisibility());
    }

    @Test
    public void refusedOrLostSendIsMarkedFailedInTheShownList() {
        open(msg("10", 0, "请按时复查", ""));
        EditText input = chat.findViewById(R.id.ed_text_chat);
        // A reply with status 1 marks the row failed; the list stays visible.
        answer(SEND, "{\"status\":1}");
        input.setText("好的");
        chat.findViewById(R.id.tv_send_chat).performClick();
        await(() -> adapter.getItem(1).isErr() && !adapter.getItem(1).isSend());
        assertEquals(View.VISIBLE, list.getVisibility());

        // An HTTP 500 also marks the next row failed.
        answer(SEND, request -> new MockResponse().setResponseCode(500));
        input.setText("谢谢");
        chat.findViewById(R.id.tv_send_chat).performClick();
        await(() -> adapter.getItem(2).isErr() && !adapter.getItem(2).isSend());
    }

    @Test
    public void chosenVideoWithNoFileIsMarkedFailed() {
        open(msg("10", 0, "请拍段视频", ""));
        Intent pick = chooseEye(R.id.tv_shot_chat, R.id.right_eye);
        // The picked file was never created.
        File gone = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.mp4");
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
        await(() -> adapter.getItem(1).isErr() && !adapter.getItem(1).isSend());
    }

    @Test
    public void textSentWhileAVideoCompressesKeepsItsRow() throws IOException {
        open(msg("10", 0, "请拍段视频", ""));
        // The reply is chosen by the sent messageType, so the video and text requests each get an
        // echo of their own kind.
        answer(SEND, request -> new MockResponse().setBody("{\"status\":0,\"message\":" + ("3".equals(parts(request)
                .get("messageType")) ? msg("1", 3, "http://chat.example:88/f/v.mp4", "v.mp4") : msg("1", 0, "稍等", "")) + "}"));
        Intent pick = chooseEye(R.id.tv_shot_chat, R.id.right_eye);
        List<Runnable> compressing = new ArrayList<>();
        // Holding AsyncTask work in this list keeps the video waiting while the text is sent.
        ShadowPausedAsyncTask.overrideExecutor(compressing::add);
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("eye.mp4", 1024))));
        ((EditText) chat.findViewById(R.id.ed_text_chat)).setText("稍等");
        chat.findViewById(R.id.tv_send_chat).performClick();
        // The text at position 2 finishes first.
        await(() -> !adapter.getItem(2).isSend());

        // Running the held tasks lets the video finish into its own row at position 1, while the
        // text keeps position 2.
        compressing.forEach(Runnable::run);
        await(() -> !adapter.getItem(1).isSend());
        assertEquals(3, adapter.getItem(1).getMessageType());
        assertEquals("right 稍等", textRow(2));
    }

    @Test
    public void voicePressTakenByTheListStopsRecording() {
        open(msg("10", 0, "可以发语音", ""));
        chat.findViewById(R.id.img_way_chat).performClick();
        AudioRecorderButton button = chat.findViewById(R.id.audio_speak_chat);
        // A press followed by a long click starts recording, and its dialog appears once the main
        // looper idles.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.performLongClick();
        ShadowLooper.idleMainLooper();
        Dialog recording = ShadowDialog.getLatestDialog();
        assertTrue(recording.isShowing());

        // A cancel, as when a parent takes the gesture, must close the dialog and reset the label.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        assertFalse(recording.isShowing());
        assertEquals("按住说话", button.getText().toString());
    }

    @Test
    public void recordedVoiceIsSentAsType2() throws IOException {
        open(msg("10", 0, "可以发语音", ""));
        answer(SEND, "{\"status\":0,\"message\":" + msg("1", 2, "http://chat.example:88/f/v.amr", "v.amr") + "}");
        // The recording is a 300-byte file placed in the app's folder.
        File amr = new File(FileUtils.fileName("rec.amr"));
        try (FileOutputStream out = new FileOutputStream(amr)) {
            out.write(new byte[300]);
        }
        // Reports 2.4 s, which is sent and shown as a 2'' duration.
        chat.onFinish(2.4f, amr.getAbsolutePath());

        Map<String, String> sent = parts(request(SEND));
        assertEquals("2", sent.get("messageType"));
        assertEquals("2''", sent.get("duration"));
        assertEquals("rec.amr", sent.get("file"));
        await(() -> !adapter.getItem(1).isSend());
        View voice = row(1).findViewById(R.id.lLayout_music_right_chat);
        assertEquals(View.VISIBLE, voice.getVisibility());
        assertEquals("2''", ((TextView) voice.findViewById(R.id.tv_time_music_right_chat)).getText().toString());
    }

    @Test
    public void tapPictureOpensThePictureListAndSavesOne() throws IOException {
        FileOutputStream kept = new FileOutputStream(FileUtils.fileName("a.jpg"));
        kept.write(new byte[64]);
        kept.close();
        open(msg("10", 1, "http://chat.example:88/f/a.jpg", "a.jpg"), msg("10", 0, "看这张", ""),
                msg("10", 1, "http://chat.example:88/f/b.jpg", "b.jpg"));
        // This taps the third row, the second picture. The viewer gets only the two picture
        // messages and opens on "2/2".
        row(2).findViewById(R.id.img_pic_left_chat).performClick();

        Intent show = shadowOf(chat).getNextStartedActivity();
        assertEquals(PictureShowActivity.class.getName(), show.getComponent().getClassName());
        List<PictureMap> pictures = show.getParcelableArrayListExtra("pictureList");
        assertEquals(2, pictures.size());
        assertEquals("http://chat.example:88/f/b.jpg", pictures.get(1).getMessageContent());
        PictureShowActivity shown = Robolectric.buildActivity(PictureShowActivity.class, show).setup().get();
        assertEquals("2/2", ((TextView) shown.findViewById(R.id.tv_page_show)).getText().toString());

        // the first picture is kept in the app's folder: it is saved from there
        ((ViewPager) shown.findViewById(R.id.viewPage_show)).setCurrentItem(0);
        shown.findViewById(R.id.img_save_show).performClick();
        // Saving copies a.jpg into xmmanager under external storage.
        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "xmmanager/a.jpg").exists());
    }

    @Test
    public void pushedMessageAppearsAtOnce() {
        open(msg("10", 0, "你好", ""));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"type\":\"0\",\"message\":" + msg("10", 0, "明天来复查", "") + "}"));
        await(() -> adapter.getCount() == 2);
        assertEquals("left 明天来复查", textRow(1));
        // The pushed message also triggers another read update.
        request(READ);
    }
}
