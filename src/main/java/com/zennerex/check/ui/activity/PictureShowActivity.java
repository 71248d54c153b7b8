/*
 * Full-screen pager over the PictureMap entries passed in the intent, starting at the given index.
 * Each page shows the picture from a local file when one larger than five bytes exists. Otherwise
 * it loads the picture's content URL through ImageLoader, while the shared progress bar and
 * percentage text report progress. The save button downloads or copies the current picture into a
 * folder on external storage and asks the media scanner to index it. onPageSelected updates the
 * page counter and shows the save button only for pictures without such a local file.
 */
package com.zennerex.check.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennerex.check.R;
import com.zennerex.check.base.BaseActivity;
import com.zennerex.check.model.PictureMap;
import com.zennerex.check.network.myokhttp.MyOkHttp;
import com.zennerex.check.network.myokhttp.response.DownloadResponseHandler;
import com.zennerex.check.utils.BitmapUtils;
import com.zennerex.check.utils.FileUtils;
import com.zennerex.check.utils.PhotoSelectUtils;
import com.zennerex.check.utils.ToastUtils;
import com.bm.library.PhotoView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 图片查看
 */

public class PictureShowActivity extends BaseActivity implements View.OnClickListener,ViewPager.OnPageChangeListener{
    private static final String TAG = PictureShowActivity.class.getSimpleName();

    private ViewPager viewPager;
    private TextView tv_page_show,tv_progress_show;
    private ImageView img_save_show,img_delete_show;
    private ProgressBar progress_show;
    private ArrayList<PictureMap> pictureList;
    /**
     * Read from the intent; it only decides whether the delete icon is visible.
     */
    private boolean canDelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_show);
        initView();
        // getData must follow initView, because it sets visibility on views and an adapter that
        // initView assigns.
        getData();
    }

    private void initView() {
        tv_page_show = findViewById(R.id.tv_page_show);
        img_save_show = findViewById(R.id.img_save_show);
        progress_show = findViewById(R.id.progress_show);
        tv_progress_show = findViewById(R.id.tv_progress_show);
        img_delete_show = findViewById(R.id.img_delete_show);
        img_delete_show.setOnClickListener(this);


        progress_show.setVisibility(View.GONE);
        tv_progress_show.setVisibility(View.GONE);
        img_save_show.setOnClickListener(this);
        viewPager = findViewById(R.id.viewPage_show);
        // Converts 15 dp to pixels; for example, density 3.0 gives a 45 px gap between pages.
        viewPager.setPageMargin((int)(getResources()
                .getDisplayMetrics().density * 15));
        // Keeps up to three pages alive on each side, so instantiateItem, and any download it
        // starts, runs for pages not yet on screen.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(this);
    }


    private void getData(){
        canDelete = this.getIntent().getBooleanExtra("canDelete",false);
        if(canDelete){
            img_delete_show.setVisibility(View.VISIBLE);
        }else {
            img_delete_show.setVisibility(View.GONE);
        }

        pictureList = this.getIntent().getParcelableArrayListExtra("pictureList");
        int index = this.getIntent().getIntExtra("index", 0);
        // A missing or empty list, or a negative index, closes the viewer at once. An index past
        // the end is not checked here; ViewPager clamps it to the last page.
        if(pictureList == null || pictureList.size() < 1 || index < 0) {
            ToastUtils.makeToastShort("图片加载失败");
            this.finish();
            return;
        }
        getIMG(index);
    }
    private void getIMG(int index){

        // The counter always starts at "1/N". When index is not 0, setCurrentItem below changes
        // the page, and onPageSelected then rewrites the counter and the save button for that
        // page.
        tv_page_show.setText("1/"+pictureList.size());
        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its PhotoView, since instantiateItem returns the view
                // itself.
                return view == object;
            }

            @Override
            public int getCount() {
                return pictureList.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {

                // Each page gets a new zoomable PhotoView; enable() turns on its gestures, and a
                // tap closes the viewer.
                PhotoView view = new PhotoView(PictureShowActivity.this);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PictureShowActivity.this.finish();
                    }
                });
                view.enable();
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);

                //判断本地是否存在
                File file = FileUtils.isExists(pictureList.get(position).getFileName());
                // A file of five bytes or fewer counts as absent, so the picture is fetched from
                // its content URL instead.
                if(file == null || file.length() <= 5){
                    //去下载
                    getDown(view,position);
                }else {
                    Bitmap bitmap = BitmapUtils.bitmapSD(FileUtils.fileName(pictureList.get(position).
                            getFileName()));
                    // If the local decode returns null, a placeholder image is shown rather than
                    // an empty page.
                    if (bitmap == null) {
                        view.setImageResource(R.mipmap.pic);
                    } else {
                        view.setImageBitmap(bitmap);
                    }
                }

                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position,Object object) {
                container.removeView((View) object);
            }
        });

        viewPager.setCurrentItem(index);
    }

    private void getDown(PhotoView view, int position){

        // No display options are passed. The listeners only show and hide the progress views that
        // all pages share, so while neighbouring pages preload, several loads can drive the same
        // bar.
        ImageLoader.getInstance().displayImage(pictureList.get(position).getMessageContent(), view, null,
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        progress_show.setVisibility(View.VISIBLE);
                        tv_progress_show.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        progress_show.setVisibility(View.GONE);
                        tv_progress_show.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                        progress_show.setVisibility(View.GONE);
                        tv_progress_show.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                }, new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {
                        progress_show.setMax(total);
                        progress_show.setProgress(current);
                        // For example, 512 of 2048 bytes gives 25.0 and shows "25%". Because the
                        // value is floored, 100% appears only when current equals total.
                        float percent = ((float)current/total)*100;
                        int wholePercent = (int) Math.floor(percent);
                        tv_progress_show.setText(wholePercent+"%");
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_save_show:
                // Saves whichever page is showing at the moment of the tap.
                downloadFile(viewPager.getCurrentItem());
                break;
            case R.id.img_delete_show:
                this.finish();
                break;
        }
    }
    //保存图片到本地
    private void downloadFile(int position) {
        // The target folder on external storage; the picture's file name is joined onto it below.
        final File baseDir = new File(Environment.getExternalStorageDirectory() + "/xmmanager/");
        final File downloadFile = new File(baseDir, pictureList.get(position).getFileName());
        // Rejects any name that resolves outside baseDir, such as one containing "..", before a
        // folder is made or a file written.
        if(!isInsideDir(baseDir, downloadFile)){
            ToastUtils.makeToastShort("图片保存失败");
            return;
        }
        // Creates the target's own parent rather than baseDir, because the file name may contain
        // subfolders.
        final File downloadFileDir = downloadFile.getParentFile();
        if(!downloadFileDir.exists()){
            downloadFileDir.mkdirs();
        }

        String path = pictureList.get(position).getMessageContent();
        // An http path is downloaded into the target. A path starting with file or / is copied
        // from the app's picture folder. Any other path saves nothing and shows no message.
        if(path.startsWith("http")){
            MyOkHttp.getInstance().download(PictureShowActivity.this, path,
                    downloadFileDir.getAbsolutePath(), downloadFile.getName(), new DownloadResponseHandler() {
                        @Override
                        public void onFinish(File download_file) {
                            ToastUtils.makeToastShort("图片已保存到相册");
                            //发送广播
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            // Broadcasts the saved file so the media scanner indexes it and it
                            // appears in the gallery.
                            Uri uri = Uri.fromFile(download_file);
                            intent.setData(uri);
                            PictureShowActivity.this.sendBroadcast(intent);
                        }

                        @Override
                        public void onProgress(long currentBytes, long totalBytes) {

                        }

                        @Override
                        public void onFailure(String error_msg) {
                            ToastUtils.makeToastShort("下载失败，请检查网络");
                        }
                    });

        }else if(path.startsWith("file") || path.startsWith("/")){ // a picture kept in the app's folder
            // The source path is rebuilt from the app's storage path plus the last segment of
            // path, not taken from path itself.
            FileUtils.copyFile(PhotoSelectUtils.getExternalStoragePath()+
                    File.separator+FileUtils.getLastString(path),downloadFile.getAbsolutePath());
            ToastUtils.makeToastShort("图片已保存到相册");
            //发送广播
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(downloadFile);
            intent.setData(uri);
            PictureShowActivity.this.sendBroadcast(intent);
        }

    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            // Appending the separator makes a sibling with the same prefix fail; for example, dir
            // /sd/xmmanager does not admit /sd/xmmanager2/a.jpg. An IOException while resolving
            // either path counts as outside.
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        tv_page_show.setText((position+1)+"/"+pictureList.size());

        //判断本地是否存在
        File file = FileUtils.isExists(pictureList.get(position).getFileName());
        // Uses the same five-byte rule as instantiateItem, so saving is offered only when no
        // usable local copy exists.
        if(file == null || file.length() <= 5){
            img_save_show.setVisibility(View.VISIBLE);
        }else {
            img_save_show.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
