/*
 * Runs one screen that shows local files, photo albums, music, videos, documents and a grid of
 * apps read from AppInfoCache, and passes the chosen item on to a connected device. Tab and button
 * taps go through onClick, whose helpers set currentMode, refill a shared list (displayedFiles,
 * photos or albums) and post a message to uiHandler. uiHandler then swaps the visible list or grid
 * on the main thread. Files go to appContext and a RemoteControlClient, pictures go out as chunked
 * 'OpenImages' text over appContext's socket, and app launches go through MsgPassService. Static
 * mirror state and a one-shot restart flag are applied from onResume and the screen button.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.arch.lifecycle.ViewModelProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalletia.emylive.EMyLiveProActivity;
import com.zalletia.belnenex.filesearch.AlbumItem;
import com.zalletia.belnenex.filesearch.AudioItem;
import com.zalletia.belnenex.filesearch.DocumentItem;
import com.zalletia.belnenex.filesearch.FileComparator;
import com.zalletia.belnenex.filesearch.FileSearchVM;
import com.zalletia.belnenex.filesearch.PhotoItem;
import com.zalletia.belnenex.filesearch.StorageUtils;
import com.zalletia.belnenex.filesearch.VideoItem;
import com.zalletia.belnenex.filesearch.adapters.AlbumAdapter;
import com.zalletia.belnenex.filesearch.adapters.ImageAdapter;
import com.zalletia.belnenex.tvremote.AppInfoCache;
import com.zalletia.belnenex.tvremote.RemoteMainActivity;
import com.zalletia.belnenex.tvremote.RemoteMainActivityV2;
import com.belnenex.client.pdp.R;
import com.belnenex.util.MsgPassService;

import base.BaseActivity;
import cast.CastClient;
import compat.PermissionChecker;
import common.FileManager;
import belnenex.remote2.RemoteControlClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProFileActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener, FileManager.RefreshListener
{
    /**
     * Evaluated once when the class loads; openEMyLive stores a File for this path in appContext
     * after the cast connection succeeds.
     */
    private static final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static List<File> sharedFileList = new ArrayList<File>();
    public ContextApp appContext;
    private TextView directoryLabel;
    private ListView fileList;
    /**
     * Root entries from FileManager.getRootFiles, set once in initFileState; browseRoot decides
     * from its size whether to open the single root or to list all of them.
     */
    public ArrayList<File> selectedFileList;
    /**
     * Backing list for the list-style modes (directory, music, documents) and the fallback source
     * for long presses. It is cleared and refilled in place, so fileListAdapter receives the same
     * object each time through setFiles.
     */
    public ArrayList<File> displayedFiles;
    public FileManager fileManager;
    public RemoteControlClient remoteClient;
    /**
     * Holds one of the msgShow values 1 to 7. updateTabStyles, onRefresh, onItemClick,
     * onItemLongClick, onAlbumsLoaded and onKeyDown all branch on it, so it is set before the
     * matching message is posted.
     */
    private int currentMode;
    private FileListAdapter fileListAdapter;
    private TextView musicTab;
    private TextView photoTab;
    private TextView videoTab;
    private TextView documentTab;
    private ImageView photoButton;
    private ImageView videoButton;
    private ImageView screenButton;
    private ImageView transferButton;
    private RemoteService remoteService;
    private ImageAdapter imageAdapter;
    private ImageView nextButton;
    private TextView photoNameView;
    private TextView titleView;
    private ImageView closeButton;
    private ImageView backButton;

    private GridView fileGrid;
    private ImageFolderAdapter fileGridAdapter;

    // 文件云盘数据结构
    private ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>();
    /**
     * Filled only by onAlbumsLoaded from the view model's album data. The album grid draws from
     * this list, not from displayedFiles.
     */
    private ArrayList<AlbumItem> albums = new ArrayList<AlbumItem>();
    private ArrayList<AudioItem> audios = new ArrayList<AudioItem>();
    private ArrayList<VideoItem> videos = new ArrayList<VideoItem>();
    private ArrayList<DocumentItem> documents = new ArrayList<DocumentItem>();
    /**
     * True when ContextApp.isWdc20Host accepts the host at bindViews time; the screen button is
     * hidden in that case.
     */
    private boolean screenMirrorEnabled;
    private FileSearchVM searchViewModel;
    private GridView videoGrid;
    private AlbumAdapter albumAdapter;
    private TextView toolsTab;
    private GridView toolsGrid;
    private LinearLayout transferLayout;
    /**
     * Toggled by btn_tans clicks to track whether transferLayout is shown. It starts false, so the
     * first click shows the layout.
     */
    private Boolean toolsPanelVisible = false;

    /**
     * On connect, wraps the binder in the RemoteService interface and keeps it in remoteService; a
     * disconnect leaves that reference as it was.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            remoteService = RemoteService.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName name)
        {
        }
    };
    private VideoListAdapter videoAdapter;
    private ProgressBar loadingBar;
    private ArrayList<VideoBean> videoItems;
    private ToolsAdapter toolsAdapter;
    private ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
    private AppInfoCache appInfoCache = new AppInfoCache();
    /**
     * Set by the msgToolsUpdated message once app data is in; while it is false, showTools shows
     * the loading bar.
     */
    private boolean toolsReady = false;
    /**
     * Becomes true once loadTickCount passes 5 in the msgLoadTick handler.
     */
    private boolean toolsLoadTimedOut = false;
    /**
     * Counts msgLoadTick messages; msgToolsUpdated resets it to 0.
     */
    private int loadTickCount = 0;

    /**
     * These codes also serve as currentMode values. updateTabStyles and onRefresh compare
     * currentMode against them.
     */
    private final int msgToolsUpdated = 8;
    private final int msgLoadTick = 9;  //for loading tick sum
    private final int msgShowTools = 10;
    /**
     * Only 1 to 7 ever reach currentMode; 8 to 10 travel only as messages. The handler also uses
     * two derived codes: msgShowToolsGrid + 4 = 11 for the load-error toast and msgShowTools + 40
     * = 50 for the delayed video mirror launch, and neither collides with 1 to 10.
     */
    private final int msgShowFileList = 1;
    private final int msgShowAlbums = 2;
    private final int msgShowPhotos = 3;
    private final int msgShowMusic = 4;
    private final int msgShowVideoGrid = 5;
    private final int msgShowDocuments = 6;
    private final int msgShowToolsGrid = 7;
    private long lastClickTime = 0;
    /**
     * Read once from the 'device_feature_pro' preference in onCreate; resumeAfterPermission does
     * nothing while it is false.
     */
    private boolean isProEnabled;

    /**
     * Same pattern as showDocuments, showVideos and browseDirectory: set currentMode first, refill
     * displayedFiles in place, then post. The view switch happens on a later main-looper turn,
     * when the list is already updated.
     */
    private void showMusic()
    {
        currentMode = msgShowMusic;
        displayedFiles.clear();
        displayedFiles.addAll(fileManager.getAudios());
        uiHandler.sendEmptyMessage(msgShowMusic);
    }

    private void showDocuments()
    {
        currentMode = msgShowDocuments;
        displayedFiles.clear();
        displayedFiles.addAll(fileManager.getDocuments());
        uiHandler.sendEmptyMessage(msgShowDocuments);
    }

    /**
     * Entered from browseRoot, navigateUp and openListItem; the result of fileManager.listFiles
     * replaces the whole list.
     */
    private void browseDirectory(File directory)
    {
        currentMode = msgShowFileList;
        displayedFiles.clear();
        displayedFiles.addAll(fileManager.listFiles(directory));
        uiHandler.sendEmptyMessage(msgShowFileList);
    }

    /**
     * Leaves displayedFiles untouched. The msgShowAlbums handler fills the grid from albums, which
     * stays empty until the view model delivers data to onAlbumsLoaded.
     */
    private void showAlbums()
    {
        currentMode = msgShowAlbums;
        uiHandler.sendEmptyMessage(msgShowAlbums);
    }

    /**
     * data must not be null. An empty array skips decoding and returns null, and
     * BitmapFactory.decodeByteArray also returns null for bytes it cannot decode, so callers see
     * null in both cases.
     */
    private Bitmap decodeIcon(byte[] data)
    {
        Bitmap bmp = null;
        if (data.length != 0)
        {
            bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        }

        return bmp;
    }

    /**
     * photos must already hold the album's sorted pictures, because the msgShowPhotos handler
     * hands that list to imageAdapter; onItemClick fills it just before this call.
     */
    private void showAlbumPhotos(AlbumItem album)
    {
        currentMode = msgShowPhotos;
        uiHandler.sendEmptyMessage(msgShowPhotos);
    }

    private void exitActivity()
    {
        finish();
    }

    /**
     * With exactly one root, opens its contents directly. With zero or several roots, shows the
     * roots themselves as the list, so zero roots gives an empty list.
     */
    private void browseRoot()
    {
        if (selectedFileList.size() == 1)
        {
            browseDirectory(selectedFileList.get(0));
        }
        else
        {
            currentMode = msgShowFileList;
            displayedFiles.clear();
            displayedFiles.addAll(selectedFileList);
            uiHandler.sendEmptyMessage(msgShowFileList);
        }
    }

    /**
     * displayedFiles is refilled here, but the msgShowVideoGrid handler only swaps visibility. The
     * grid keeps showing videoItems, which VideoLoader loads once in bindViews.
     */
    private void showVideos()
    {
        currentMode = msgShowVideoGrid;
        displayedFiles.clear();
        displayedFiles.addAll(fileManager.getVideos());
        Log.e("Avery", "showVideos, " + fileManager.getVideos());
        uiHandler.sendEmptyMessage(msgShowVideoGrid);
    }

    /**
     * Connects a new CastClient to appContext.getHost(). EMyLiveProActivity starts, and the
     * storage root is stored in appContext, only inside the onConnected callback.
     */
    private void openEMyLive()
    {
        CastClient socketClient = new CastClient(this);
        //connect to cast service
        socketClient.connect(appContext.getHost(), new CastClient.CastCallback()
        {
            @Override
            public void onConnected()
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ProFileActivity.this);
                boolean windowsDevice = prefs.getBoolean("device_feature_windows", false);
                if (isProEnabled || windowsDevice)
                {
                    startActivity(new Intent(ProFileActivity.this, EMyLiveProActivity.class));
                }
                else
                {
                    startActivity(new Intent(ProFileActivity.this, EMyLiveProActivity.class));
                }
                overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
                // Set after the activity is started, replacing whatever file an earlier
                // recordFileOpen stored.
                appContext.setFile(new File(externalStoragePath));
            }
        });
    }

    /**
     * Picks RemoteMainActivityV2 when the static MainActivity.tvMirrorHd flag is set, else
     * RemoteMainActivity, and asks it to start mirroring. The 'result_video' extra separates this
     * launch from the image one below, which sends 'result_ok'. It is reached 500 ms after a video
     * tap, through message 50.
     */
    private void openRemoteMirrorVideo()
    {
        Intent intent = null;
        if (MainActivity.tvMirrorHd)
        {
            intent = new Intent(this, RemoteMainActivityV2.class);
        }
        else
        {
            intent = new Intent(this, RemoteMainActivity.class);
        }
        intent.putExtra("startMirror", true);
        intent.putExtra("result_video", "video");
        startActivity(intent);
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    /**
     * Same launch as openRemoteMirrorVideo, but tagged with 'result_ok' = 'it'. onItemClick calls
     * it right after openPhotoAt returns.
     */
    private void openRemoteMirrorImage()
    {
        Intent intent = null;
        if (MainActivity.tvMirrorHd)
        {
            intent = new Intent(this, RemoteMainActivityV2.class);
        }
        else
        {
            intent = new Intent(this, RemoteMainActivity.class);
        }
        intent.putExtra("startMirror", true);
        intent.putExtra("result_ok", "it");
        startActivity(intent);
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    /**
     * Restarts the camera cache service, rescans storage and asks the view model to load albums.
     * The result arrives later through the observer set in observeAlbums; until then showAlbums
     * draws whatever albums already holds.
     */
    private void loadMediaLibrary()
    {
        startCameraCacheService();
        StorageUtils.listAllStorage(this);
        searchViewModel.loadAlbums();
        showAlbums();
    }

    /**
     * Updates the styling of the tab titles based on which mode is active.
     */
    private void updateTabStyles()
    {
        // Every tab is first reset to the normal size and 0.6 alpha, then only the tab matching
        // currentMode is raised, so at most one tab is highlighted. Albums (2) and photos (3) both
        // raise photoTab, and tools (7) raises toolsTab.
        musicTab.setTextSize(getResources().getDimension(R.dimen.file_text_size));
        videoTab.setTextSize(getResources().getDimension(R.dimen.file_text_size));
        documentTab.setTextSize(getResources().getDimension(R.dimen.file_text_size));
        photoTab.setTextSize(getResources().getDimension(R.dimen.file_text_size));
        directoryLabel.setTextSize(getResources().getDimension(R.dimen.file_text_size));
        toolsTab.setTextSize(getResources().getDimension(R.dimen.file_text_size));
        musicTab.setAlpha(0.6f);
        videoTab.setAlpha(0.6f);
        documentTab.setAlpha(0.6f);
        photoTab.setAlpha(0.6f);
        directoryLabel.setAlpha(0.6f);
        toolsTab.setAlpha(0.6f);

        if (this.currentMode == msgShowMusic)
        {
            musicTab.setAlpha(1f);
            musicTab.setTextSize(getResources().getDimension(R.dimen.file_text_size_selected));
        }
        if (this.currentMode == msgShowVideoGrid)
        {
            videoTab.setAlpha(1f);
            videoTab.setTextSize(getResources().getDimension(R.dimen.file_text_size_selected));
        }
        if (this.currentMode == msgShowDocuments)
        {
            documentTab.setAlpha(1f);
            documentTab.setTextSize(getResources().getDimension(R.dimen.file_text_size_selected));
        }
        if (this.currentMode == msgShowPhotos || this.currentMode == msgShowAlbums)
        {
            photoTab.setAlpha(1f);
            photoTab.setTextSize(getResources().getDimension(R.dimen.file_text_size_selected));
        }
        if (this.currentMode == msgShowFileList)
        {
            directoryLabel.setAlpha(1f);
            directoryLabel.setTextSize(getResources().getDimension(R.dimen.file_text_size_selected));
        }
        if (this.currentMode == msgShowToolsGrid)
        {
            toolsTab.setAlpha(1f);
            toolsTab.setTextSize(getResources().getDimension(R.dimen.file_text_size_selected));
        }
        // onClick clears toolsLoading before each dispatch and only showTools sets it again. The
        // bar therefore stays up after a tools tab tap and is hidden after any other tap; the
        // msgToolsUpdated and timeout handlers hide it as well.
        if(!toolsLoading){
            loadingBar.setVisibility(View.GONE);
        }
    }


    /**
     * Runs on every onResume and acts only with Pro on. State 0 sets needsMirrorRestart and falls
     * through into case 3, so applyMirrorSetting then clears the flag, resets mirrorState to 0 and
     * sends savedMode. State 3 sends only if the flag was already set, and other states do
     * nothing.
     */
    private void resumeAfterPermission()
    {
        //需要选中状态
        if (!isProEnabled)
        {
            return;
        }

        switch (mirrorState)
        {
            case 0:
            {
                needsMirrorRestart = true;
            }
            case 3:
            {
                applyMirrorSetting();
            }
            break;
        }
    }

    /**
     * Uses the default SharedPreferences, where a missing key reads as false.
     */
    private void loadProFlag()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        isProEnabled = prefs.getBoolean("device_feature_pro", false);
    }

    /**
     * Asks the user whether to save the file.
     * @param file 要保存的文件
     */
    private void confirmSaveFile(final File file)
    {
        // setCancelable(false) stops back presses and outside taps from dismissing the dialog, so
        // the user must pick Yes or Cancel.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tips).setMessage(getString(R.string.save_file) + " " + file.getName() + "?")
                .setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // The file goes to remoteClient before the copy screen opens with its path.
                remoteClient.saveFile(file);
                // Hand the file path over to the copy screen
                Intent intent = new Intent(ProFileActivity.this, CopyFileActivity.class);
                intent.putExtra("saveFile", file.getPath());
                startActivity(intent);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Chooses the camera folder: /storage/sdcard1/DCIM/Camera if it exists as a directory with a
     * positive length; else the external_sd path under external storage, tested the same way; else
     * DCIM/Camera under external storage, taken without a test. The chosen path is lowercased and
     * sent as the 'dir' extra.
     */
    public void startCameraCacheService()
    {
        String cameraPath = "/storage/sdcard1/DCIM/Camera";
        File file = new File(cameraPath);

        if (file.exists() && (file.isDirectory()) && (file.length() > 0))
        {
        }
        else
        {
            cameraPath = Environment.getExternalStorageDirectory().toString() + "/external_sd/DCIM/Camera";
            file = new File(cameraPath);
            if (file.exists() && (file.isDirectory()) && (file.length() > 0))
            {
                cameraPath = Environment.getExternalStorageDirectory().toString() + "/external_sd/DCIM/Camera";
            }
            else
            {
                cameraPath = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
            }
        }
        // An explicit action together with setPackage limits delivery to a service in this app's
        // own package.
        Intent intent = new Intent("com.zalletia.belnenex.intent.CACHE_1920X1080");
        intent.setPackage(getPackageName());
        intent.putExtra("dir", cameraPath.toLowerCase());
        startService(intent);
        Log.e("Avery", "startService: ProFileActivity2 = " + cameraPath);
    }

    @Override
    public void onRefresh()
    {
        // Rebuilds the current view when FileManager reports a change. File-list (1) and photos
        // (3) modes have no case here, so an open directory or album is left as it is.
        switch (currentMode)
        {
            case msgShowMusic:
            {
                showMusic();
                break;
            }

            case msgShowDocuments:
            {
                showDocuments();
                break;
            }

            case msgShowVideoGrid:
            {
                showVideos();
                break;
            }

            case msgShowAlbums:
            {
                showAlbums();
                break;
            }
            case msgShowToolsGrid:
            {
                showTools();
                break;
            }
        }
    }

    public void initFileState()
    {
        // appContext is needed by bindViews and checkRemoteConnection, so onCreate calls this
        // first; selectedFileList must also exist before browseRoot runs.
        appContext = (ContextApp) getApplication();
        remoteClient = new RemoteControlClient(appContext);

        fileManager = FileManager.getInstance(this);
        selectedFileList = fileManager.getRootFiles();
        displayedFiles = new ArrayList<File>();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a cancelled result for request code 10 closes this screen; every other result is
        // ignored.
        if (resultCode == RESULT_CANCELED && requestCode == 10)
        {
            finish();
        }
    }

    /**
     * Shared click handler for the tabs, header buttons and transfer toggle. onCreate and
     * onNewIntent also call it directly with a view whose id selects the branch. Every path ends
     * in updateTabStyles, including the early break taken for the permission request.
     */
    public void onClick(View v)
    {
        toolsLoading = false;
        switch (v.getId())
        {
            case R.id.pro_btn_screen:
            {
                // Runs before the permission check, so a pending mirror restart is sent even when
                // EMyLive does not open yet.
                applyMirrorSetting();

                Log.d("JKD", "to emylive");
                //android 13 permission request
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                {
                    if (PermissionChecker.checkPermission(getApplicationContext(), android.Manifest.permission.CAMERA) !=
                            PackageManager.PERMISSION_GRANTED)
                    {
                        ActivityCompat.requestPermissions(this,
                                new String[]{android.Manifest.permission.READ_MEDIA_VIDEO,
                                        android.Manifest.permission.READ_MEDIA_IMAGES,
                                        android.Manifest.permission.CAMERA},
                                1113);
                        break;
                    }
                }
                openEMyLive();
                break;
            }
            case R.id.tv_file_directory:
            {
                browseRoot();
                break;
            }

            case R.id.tv_file_music:
            {
                showMusic();
                break;
            }

            case R.id.tv_file_photo:
            {
                showAlbums();
                break;
            }
            case R.id.tv_file_video:
            {
                showVideos();
                break;
            }

            case R.id.tv_file_document:
            {
                showDocuments();
                break;
            }

            case R.id.tv_file_tools:
            {
                showTools();
                break;
            }

            // Header photo button: hides the photo-viewer controls and the video grid, then shows
            // albums; the albums handler makes fileGrid visible again.
            case R.id.pro_timage:
            {
                titleView.setText(getString(R.string.tv_photo));
                nextButton.setVisibility(View.INVISIBLE);
                photoNameView.setVisibility(View.INVISIBLE);
                videoGrid.setVisibility(View.INVISIBLE);
                showAlbums();
                break;
            }
            case R.id.pro_tvideo:
            {
                titleView.setText(getString(R.string.tv_video));
                nextButton.setVisibility(View.INVISIBLE);
                photoNameView.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.INVISIBLE);
                closeButton.setVisibility(View.VISIBLE);
                showVideos();
                break;
            }
            // transferLayout also uses this listener, but its id has no case, so tapping it only
            // resets toolsLoading and restyles the tabs.
            case R.id.btn_tans:
            {
                if ((!toolsPanelVisible))
                {
                    transferLayout.setVisibility(View.VISIBLE);
                    Log.i("Rowan", "显示了");
                    toolsPanelVisible = true;
                }
                else
                {
                    transferLayout.setVisibility(View.INVISIBLE);
                    Log.i("Rowan", "隐藏了");
                    toolsPanelVisible = false;
                }
                break;
            }
            // Returns from a photo grid to albums with the same steps onKeyDown takes.
            // displayedFiles receives the image folders, while the album grid draws from albums.
            case R.id.pro_back:
            {
                nextButton.setVisibility(View.INVISIBLE);
                photoNameView.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.INVISIBLE);
                closeButton.setVisibility(View.VISIBLE);
                currentMode = msgShowAlbums;
                displayedFiles.clear();
                displayedFiles.addAll(fileManager.getImageFolders());
                uiHandler.sendEmptyMessage(msgShowAlbums);
                break;
            }
            // Opens the remote screen with mirroring requested and closes this activity; unlike
            // the two mirror helpers, it adds no result extra.
            case R.id.pro_close:
            {
                Intent intent = null;
                if (MainActivity.tvMirrorHd)
                {
                    intent = new Intent(this, RemoteMainActivityV2.class);
                }
                else
                {
                    intent = new Intent(this, RemoteMainActivity.class);
                }
                intent.putExtra("startMirror", true);
                startActivity(intent);
                overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
                finish();
                break;
            }
        }
        updateTabStyles();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Lifts all StrictMode thread checks before anything else runs, so disk and network work
        // on this thread is neither logged nor penalised.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pro_file);
        // A touch outside the window bounds finishes the activity.
        setFinishOnTouchOutside(true);
        // The order matters: initFileState sets appContext and selectedFileList, which bindViews,
        // checkRemoteConnection and the onClick(directoryLabel) call below rely on.
        loadProFlag();
        initFileState();
        bindViews();
        checkRemoteConnection();

        getPresenter().init();
        startCameraCacheService();
        // Acts as a tap on the directory tab: shows the root list and styles the tabs before any
        // 'path' extra switches the view.
        onClick(directoryLabel);
        // Static field, so each new instance replaces it; applyMirrorSetting uses it once onResume
        // runs.
        mirrorSettingClient = new RemoteControlClient(appContext);
        String pathExtra = getIntent().getStringExtra("path");
        observeAlbums();

        // 'timage' shows albums at once and then starts the media scan, and loadMediaLibrary calls
        // showAlbums and startCameraCacheService again.
        if (pathExtra != null && pathExtra.equals("timage"))
        {
            titleView.setText(getString(R.string.tv_photo));
            showAlbums();
            loadMediaLibrary();
        }
        if (pathExtra != null && pathExtra.equals("tvideo"))
        {
            titleView.setText(getString(R.string.tv_video));
            showVideos();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Dispatches on the id of the tapped view; the video grid branch returns at once.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        switch (parent.getId())
        {
            case R.id.lv_file_list:
            {
                openListItem(position);
                break;
            }
            case R.id.gv_video:
            {
                openVideoItem(position);
                return;
            }
            case R.id.gv_file_grid:
            {
                // These controls change before the busy check, so they stay switched even when the
                // tap is then ignored.
                closeButton.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                photoNameView.setVisibility(View.VISIBLE);
                if (PermissionHelper.isBusy())
                {
                    return;
                }
                // In albums mode the tapped album opens: its pictures are copied into photos,
                // sorted with FileComparator and shown. In photos mode the tapped picture's index
                // and folder go to the device, and the mirror screen opens.
                if (currentMode == msgShowAlbums)
                {
                    /**
                     * 进入相册中的图片模式
                     */
                    AlbumItem album = (AlbumItem) albumAdapter.getItem(position);
                    File folder = album.getFile();
                    // 将选中的相册里的图片全部加入查看器
                    photos.clear();
                    photos.addAll(album.getPhotos());
                    Collections.sort(photos, new FileComparator());
                    showAlbumPhotos(album);
                }
                else if (currentMode == msgShowPhotos)
                {
                    openPhotoAt(position);
                    // 开启屏幕镜像功能
                    openRemoteMirrorImage();
                }
                break;
            }
        }
    }

    /**
     * 文件浏览到上一级目录
     * @param currentFile 基准文件
     */
    private void navigateUp(File currentFile)
    {
        // The parent of the given file decides the target. When FileManager.isRoot accepts it, the
        // root view from browseRoot is shown; otherwise that directory is listed.
        File parentDirectory = currentFile.getParentFile();
        if (fileManager.isRoot(parentDirectory))
        {
            browseRoot();
        }
        else
        {
            browseDirectory(parentDirectory);
        }
    }

    /**
     * 判断是否为"父目录"标记文件
     * @param file 待判断的文件对象
     * @return 是父目录标记则返回true，否则返回false
     */
    private boolean isParentMarker(File file)
    {
        return file.getName().equalsIgnoreCase(".#");
    }

    /**
     * 打开列表条目对应的文件（文件夹/图片/其他）
     * @param position 列表条目索引
     */
    public void openListItem(int position)
    {
        // position indexes displayedFiles, the list behind the file list view.
        File targetFile = displayedFiles.get(position);
        if (isParentMarker(targetFile))
        {
            navigateUp(targetFile);
            return;
        }

        if (targetFile.isDirectory())
        {
            browseDirectory(targetFile);
        }
        else
        {
            // The result is used without a null check, so getMimeType must return a string for
            // every file shown.
            String mimeType = MimeTypeHelper.getMimeType(targetFile.getAbsolutePath());
            if (!mimeType.contains("image"))
            {
                recordFileOpen(targetFile);
            }
            else
            {
                // The image goes alone, as a list of one: position indexes the file list, not photos.
                photos.clear();
                photos.add(new PhotoItem(targetFile));
                previewPhoto(targetFile, 0);
            }
            // Any file, image or not, closes this screen once it has been handed off; only
            // directories and the marker keep the screen open.
            finish();
        }
    }

    /**
     * 打开视频列表中选中的条目
     *
     */
    private void openVideoItem(int position)
    {
        // position indexes videoItems, the list behind the video grid adapter. A path that no
        // longer exists is ignored without feedback.
        VideoBean videoFile = videoItems.get(position);
        File targetFile = new File(videoFile.getFilePath());
        if (targetFile.exists())
        {
            recordFileOpen(targetFile);
            // Result code 100 goes back to whatever started this screen. The mirror screen opens
            // 500 ms later through message 50 (msgShowTools + 40).
            setResult(100);
            uiHandler.sendEmptyMessageDelayed(msgShowTools + 40, 500);
        }
    }

    /**
     * 记录文件打开行为到应用上下文和文件缓存管理器
     * @param file 打开的文件
     */
    private void recordFileOpen(File file)
    {
        // The file is stored in appContext before the remote client is told to open it.
        appContext.setFile(file);
        remoteClient.openFile(file);
    }

    /**
     * 打开图片文件
     * @param position 图片条目索引
     */
    private void openPhotoAt(int position)
    {
        // position indexes photos, the list the photos grid shows through imageAdapter.
        PhotoItem targetPhoto = photos.get(position);
        previewPhoto(targetPhoto.getFile(), position);
    }

    /**
     * Slice size in characters, not bytes, for the payload pieces in sendImageList.
     */
    private int maxChunkSize = 460;

    /**
     * Sends the folder path, storage root, selected index and name list, each URL-encoded by
     * UrlCodec and separated by CRLF, over the socket kept in appContext. With no socket it
     * returns silently. A write error is printed and ends the send, so any later chunks are not
     * sent.
     */
    private void sendImageList(String imageDir, List<String> imageNames, int position)
    {
        final Socket socket = appContext.getSocket();
        if (socket == null)
        {
            return;
        }
        try
        {
            imageDir = UrlCodec.encodePath(imageDir);
            final String encodedRoot = UrlCodec.encodePath(StoragePaths.externalStoragePath);
            // List.toString renders the names as '[a, b, c]' before encoding.
            String encodedList = UrlCodec.encodePath(imageNames.toString());
            String payload = imageDir + "\r\n" + encodedRoot + "\r\n" + position + "\r\n" + encodedList + "\r\n\r\n";
            // The chunk count is length / 460 + 1. A 1000-char payload gives 3 chunks covering
            // 0–459, 460–919 and 920–999. A 920-char payload also gives 3, and its last chunk then
            // carries only the header.
            int num = (payload.length() / maxChunkSize) + 1;
            for (int i = 0; i < num; i++)
            {
                // The last chunk gets no added blank line, because payload already ends in
                // \r\n\r\n and its own tail closes the message.
                if (i == (num - 1))
                { //最后一行
                    // Each chunk starts with 'OpenImages', its index and the total count, each on
                    // its own CRLF line, followed by its slice of payload.
                    String chunk = "OpenImages" + "\r\n" + i + "\r\n" + num + "\r\n" + payload.substring(maxChunkSize * i, payload.length());
                    //把信息封装在数据包中,发送给设备
                    // getBytes() uses the platform default charset, and chunks are cut by chars,
                    // so one chunk can be more than 460 bytes for non-ASCII text.
                    socket.getOutputStream().write(chunk.getBytes());
                    //清空Socket中传递的buffer值
                    socket.getOutputStream().flush();
                }
                else
                {
                    // Middle chunks carry exactly 460 payload chars and end with an added CRLF
                    // CRLF.
                    String chunk = "OpenImages" + "\r\n" + i + "\r\n" + num + "\r\n" + payload.substring(i * maxChunkSize, (i + 1) * maxChunkSize) + "\r\n\r\n";
                    //把信息封装在数据包中,发送给设备
                    socket.getOutputStream().write(chunk.getBytes());
                    //清空Socket中传递的buffer值

                    socket.getOutputStream().flush();
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Connects a new CastClient and, once connected, sends every entry of photos with position as
     * the selected index. The folder comes from photos.get(position), so photos must hold that
     * index when the callback runs.
     */
    private void previewPhoto(File file, final int position)
    {
        //connect to cast service
        CastClient socketClient = new CastClient(this);
        socketClient.connect(appContext.getHost(), new CastClient.CastCallback()
        {
            @Override
            public void onConnected()
            {
                // All titles are sent against this one folder path.
                String imageDir = photos.get(position).getFile().getParentFile().getPath();
                List<String> imageNames = new ArrayList<String>();
                for (PhotoItem photo : photos)
                {
                    imageNames.add(photo.getTitle());
                }
                sendImageList(imageDir, imageNames, position);
            }
        });
    }

    /**
     * Hands the text to MsgPassService as the 'command' extra; each event makes a separate
     * startService call.
     */
    private void startMsgService(String strEvent)
    {
        Intent msgServiceTv = new Intent(this, MsgPassService.class);
        msgServiceTv.putExtra("command", strEvent);
        startService(msgServiceTv);
    }

    private void sendStartApp(String label)
    {
        // Message format: the STARTAPPEVNET keyword and the label, each followed by CRLF, then a
        // final CRLF.
        String strEvent = "STARTAPPEVNET\r\n" + label + "\r\n\r\n";
        startMsgService(strEvent);
    }

    /**
     * Bound to the main looper, so every branch runs on the UI thread whatever thread posts the
     * message. The show methods change data first and post here to swap the views.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case msgShowFileList:
                {
                    videoGrid.setVisibility(View.GONE);
                    fileGrid.setVisibility(View.GONE);
                    fileList.setVisibility(View.VISIBLE);
                    fileListAdapter.setFiles(displayedFiles);
                    toolsGrid.setVisibility(View.GONE);
                    break;
                }
                // Four columns. fileGrid's adapter becomes albumAdapter, replacing the
                // fileGridAdapter set in bindViews from this point on.
                case msgShowAlbums:
                {
                    fileGrid.setNumColumns(4);
                    fileGrid.setVisibility(View.VISIBLE);
                    fileList.setVisibility(View.GONE);
                    videoGrid.setVisibility(View.GONE);
                    toolsGrid.setVisibility(View.GONE);
                    fileGrid.setAdapter(albumAdapter);
                    // 填充相册视图
                    albumAdapter.setFiles(albums);
                    break;
                }
                // Six columns with imageAdapter showing photos. videoGrid and toolsGrid keep their
                // current visibility.
                case msgShowPhotos:
                {
                    fileList.setVisibility(View.GONE);
                    fileGrid.setVisibility(View.VISIBLE);
                    fileGrid.setNumColumns(6);
                    fileGrid.setAdapter(imageAdapter);
                    // 显示选中相册中的图片
                    imageAdapter.setAllFiles(photos);
                    break;
                }
                case msgShowMusic:
                {
                    videoGrid.setVisibility(View.GONE);
                    fileGrid.setVisibility(View.GONE);
                    fileList.setVisibility(View.VISIBLE);
                    fileListAdapter.setFiles(displayedFiles);
                    toolsGrid.setVisibility(View.GONE);
                    break;
                }

                // Only visibility changes; videoAdapter already holds videoItems from bindViews.
                case msgShowVideoGrid:
                {
                    fileGrid.setVisibility(View.GONE);
                    fileList.setVisibility(View.GONE);
                    toolsGrid.setVisibility(View.GONE);
                    videoGrid.setVisibility(View.VISIBLE);
                    break;
                }

                case msgShowDocuments:
                {
                    videoGrid.setVisibility(View.GONE);
                    fileGrid.setVisibility(View.GONE);
                    fileList.setVisibility(View.VISIBLE);
                    fileListAdapter.setFiles(displayedFiles);
                    toolsGrid.setVisibility(View.GONE);
                    break;
                }
                // Posted by checkRemoteConnection when the saved app data matched the connected
                // host.
                case msgToolsUpdated:
                {
                    toolsReady = true;
                    loadingBar.setVisibility(View.GONE);
                    loadTickCount = 0;
                    toolsAdapter.notifyDataSetChanged();
                    break;
                }
                // Ticks 1 to 5 only count. The sixth makes the count 6, which is over 5, so it
                // posts the error toast if tools are still loading and marks the timeout; each
                // later tick repeats this.
                case msgLoadTick:
                {
                    loadTickCount++;
                    if (loadTickCount > 5)
                    {
                        if(toolsLoading){
                            //超时情况
                            uiHandler.sendEmptyMessage(msgShowToolsGrid + 4);
                        }

                        toolsLoadTimedOut = true;
                    }
                    break;
                }
                case msgShowToolsGrid:
                {
                    videoGrid.setVisibility(View.GONE);
                    fileGrid.setVisibility(View.GONE);
                    fileList.setVisibility(View.GONE);
                    toolsGrid.setVisibility(View.VISIBLE);
                    break;
                }
                // Invalidates toolsAdapter and sets it on toolsGrid again, so every cell is
                // rebuilt from appInfos.
                case msgShowTools:
                {
                    toolsAdapter.notifyDataSetInvalidated();
                    fileList.setVisibility(View.GONE);
                    fileGrid.setVisibility(View.GONE);
                    videoGrid.setVisibility(View.GONE);
                    toolsGrid.setVisibility(View.VISIBLE);
                    toolsGrid.setAdapter(toolsAdapter);
                    break;
                }
                // Code 11: hides the loading bar and shows apps_load_error as a long toast in the
                // centre.
                case msgShowToolsGrid + 4:
                {
                    loadingBar.setVisibility(View.GONE);
                    Toast tagToast = Toast.makeText(ProFileActivity.this, getText(R.string.apps_load_error), Toast.LENGTH_LONG);
                    tagToast.setGravity(Gravity.CENTER, 0, 0);
                    tagToast.show();
                    break;
                }

                // Code 50: posted 500 ms after a video tap; opens the video mirror screen.
                case msgShowTools + 40:
                {
                    openRemoteMirrorVideo();
                    break;
                }
            }
        }
    };

    /**
     * True from a showTools call until the next onClick; updateTabStyles and the timeout branch
     * read it.
     */
    private boolean toolsLoading = false;

    /**
     * currentMode becomes 7 while message 10 is posted. Both handler cases show toolsGrid, but
     * only case 10 sets the adapter again. toolsLoading is set after posting, and the message is
     * handled only on a later turn of the main looper.
     */
    private void showTools()
    {
        currentMode = msgShowToolsGrid;
        if (!toolsReady)
        {
            loadingBar.setVisibility(View.VISIBLE);
        }
        // toolsLoadTimedOut is only ever set to true in this class. After one timeout, every later opening of
        // tools schedules the load-error toast one second later.
        if (toolsLoadTimedOut)
        {
            uiHandler.sendEmptyMessageDelayed(msgShowToolsGrid + 4, 1000);
        }
        uiHandler.sendEmptyMessage(msgShowTools);
        toolsLoading = true;
    }

    /**
     * Grid adapter over the app list held by AppInfoCache. Each cell shows the decoded icon and
     * the package name, while a tap handled in bindViews sends the entry's label.
     */
    private class ToolsAdapter extends BaseAdapter
    {
        private Context context;
        private ArrayList<AppInfoCache.AppInfo> appInfos;
        private LayoutInflater inflater;

        class ViewHolder
        {
            ImageView icon;
            TextView label;
        }

        ToolsAdapter(AppInfoCache appInfoCache, Context context)
        {
            this.context = context;
            // Holds the list object appInfoCache has at construction. If that field is later
            // replaced rather than filled, this adapter keeps showing the old list.
            this.appInfos = appInfoCache.appInfos;
            this.inflater = LayoutInflater.from(ProFileActivity.this);
        }

        public int getCount()
        {
            return appInfos.size();
        }

        public Object getItem(int pos)
        {
            return appInfos.get(pos);
        }

        public long getItemId(int pos)
        {
            return pos;
        }

        /**
         * Reuses convertView through the ViewHolder tag, but decodes the icon bytes again on every
         * call.
         */
        public View getView(int pos, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.tools_grid_item, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_tools_grid_item);
                holder.label = (TextView) convertView.findViewById(R.id.tv_tools_grid_item);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            // decodeIcon gives null for empty icon data, and a BitmapDrawable is still built
            // around that result.
            BitmapDrawable iconDrawable = new BitmapDrawable(context.getResources(), decodeIcon(appInfos.get(pos).iconData));
            holder.icon.setImageDrawable(iconDrawable);
            // The cell text is packageName, not the label that is sent when the cell is tapped.
            holder.label.setText(appInfos.get(pos).packageName);

            return convertView;
        }
    }

    /**
     * Sends savedMode through the static mirrorSettingClient only while needsMirrorRestart is set.
     * The flag is cleared first, so a second call does nothing until resumeAfterPermission sets it
     * again.
     */
    public void applyMirrorSetting()
    {
        if (needsMirrorRestart)
        {
            needsMirrorRestart = false;
            mirrorState = 0;
            mirrorSettingClient.sendDraw(savedMode);
        }
    }

    /**
     * Instance field, so a new activity starts with it false even though mirrorState and savedMode
     * carry over.
     */
    public boolean needsMirrorRestart = false;

    /**
     * Returns true only when the saved IP file matches the current socket's host and the saved
     * data file passes hasFullLength; in that case parseAppInfos fills appInfoCache as a side
     * effect. No socket, no IP file, a host mismatch or a short data file each return false.
     */
    boolean hasPairedRemote()
    {
        boolean isSucc = false;

        byte[] ipInfo = appInfoCache.readIpFile();
        if (ipInfo != null && appContext.getSocket() != null)
        {
            // The bytes become text in the platform default charset and are compared
            // case-insensitively with the socket's host address string.
            String ipAddress = new String(ipInfo);//byte to string
            String hostAddress = appContext.getSocket().getInetAddress().getHostAddress();
            if (!(hostAddress.equalsIgnoreCase(ipAddress)))
            { //从文件中获取ip地址，判断和当前连接的ip地址是否一致
                return isSucc;
            }
            byte[] data = appInfoCache.readDataFile();
            if (data != null && appInfoCache.hasFullLength(data))
            {
                appInfoCache.parseAppInfos(data);
                isSucc = true;
            }
        }

        return isSucc;
    }

    /**
     * Runs once in onCreate after bindViews, so toolsAdapter and loadingBar exist when message 8
     * is handled.
     */
    private void checkRemoteConnection()
    {
        if (hasPairedRemote())
        {
            uiHandler.sendEmptyMessage(msgToolsUpdated);
        }
    }

    /**
     * These are static, so they outlive this activity and are shared with any other instance.
     * mirrorSettingClient is reassigned in every onCreate.
     */
    private static int savedMode;
    private static int mirrorState;
    private static RemoteControlClient mirrorSettingClient;

    /**
     * Looks up every view and wires the listeners. appContext must already be set because the
     * screen button's visibility depends on its host. videoItems is loaded here once for the
     * activity's lifetime.
     */
    private void bindViews()
    {
        directoryLabel = findViewById(R.id.tv_file_directory);
        directoryLabel.setSelected(true);
        fileList = (ListView) findViewById(R.id.lv_file_list);
        fileGrid = (GridView) findViewById(R.id.gv_file_grid);
        titleView = (TextView) findViewById(R.id.tv_name);
        photoButton = findViewById(R.id.pro_timage);
        photoButton.setOnClickListener(this);
        videoButton = findViewById(R.id.pro_tvideo);
        videoButton.setOnClickListener(this);
        screenButton = findViewById(R.id.pro_btn_screen);
        screenButton.setOnClickListener(this);
        screenMirrorEnabled = ContextApp.isWdc20Host(appContext.getHost());
        if (screenMirrorEnabled)
        {
            screenButton.setVisibility(View.GONE);
        }
        else
        {
            screenButton.setVisibility(View.VISIBLE);
        }
        transferButton = findViewById(R.id.btn_tans);
        transferButton.setOnClickListener(this);

        transferLayout = findViewById(R.id.ll_tans);
        transferLayout.setOnClickListener(this);

        fileListAdapter = new FileListAdapter(this);
        fileList.setAdapter(fileListAdapter);
        fileList.setOnItemClickListener(this);
        fileList.setOnItemLongClickListener(this);
        imageAdapter = new ImageAdapter(this);
        nextButton = (ImageView) findViewById(R.id.iv_next);
        photoNameView = (TextView) findViewById(R.id.tv_photo_name);
        closeButton = findViewById(R.id.pro_close);
        closeButton.setOnClickListener(this);
        backButton = findViewById(R.id.pro_back);
        backButton.setOnClickListener(this);

        // fileGrid starts on fileGridAdapter; the album and photo messages later swap in
        // albumAdapter or imageAdapter.
        fileGridAdapter = new ImageFolderAdapter(this);
        fileGrid.setOnItemClickListener(this);
        fileGrid.setOnItemLongClickListener(this);
        fileGrid.setAdapter(fileGridAdapter);
        videoGrid = findViewById(R.id.gv_video);

        videoItems = VideoLoader.loadVideos(this);
        videoGrid.setOnItemClickListener(this);
        videoGrid.setOnItemLongClickListener(this);
        videoAdapter = new VideoListAdapter(this, videoItems);
        videoGrid.setAdapter(videoAdapter);

        albumAdapter = new AlbumAdapter(this);

        toolsGrid = findViewById(R.id.gv_tools_grid);
        loadingBar = (ProgressBar) findViewById(R.id.pb_tools_loading);

        toolsAdapter = new ToolsAdapter(appInfoCache, this);

        toolsGrid.setAdapter(toolsAdapter);
        // Reads appInfoCache.appInfos at tap time, sends that entry's label through sendStartApp
        // and closes this screen.
        toolsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                sendStartApp(appInfoCache.appInfos.get(position).label);
                finish();
            }
        });

        directoryLabel.setOnClickListener(this);
        photoTab = findViewById(R.id.tv_file_photo);
        photoTab.setOnClickListener(this);
        musicTab = findViewById(R.id.tv_file_music);
        musicTab.setOnClickListener(this);
        videoTab = findViewById(R.id.tv_file_video);
        videoTab.setOnClickListener(this);
        documentTab = findViewById(R.id.tv_file_document);
        documentTab.setOnClickListener(this);
        toolsTab = findViewById(R.id.tv_file_tools);
        toolsTab.setOnClickListener(this);
    }

    /**
     * Keeps albums in step with the view model. The album grid is redrawn only in album mode, so
     * an open photo grid or any other view is left as it is.
     */
    private void onAlbumsLoaded(List<AlbumItem> albumList)
    {
        albums.clear();
        albums.addAll(albumList);
        if (currentMode != msgShowPhotos)
        {
            if (currentMode == msgShowAlbums)
            {
                showAlbums();
            }
        }
    }

    /**
     * Creates the view model straight from the factory rather than through a ViewModelStore, so
     * each onCreate gets a new FileSearchVM. Observing with this activity as lifecycle owner
     * delivers updates only while it is active and removes the observer when it is destroyed.
     */
    private void observeAlbums()
    {
        // 依靠ViewModel帮助页面自动刷新相册列表
        searchViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()).create(FileSearchVM.class);
        searchViewModel.getAlbums().observe(this, this::onAlbumsLoaded);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The video grid, the photos grid and the albums grid offer the pressed entry; the others read displayedFiles.
        confirmSaveFile(parent.getId() == R.id.gv_video ? new File(videoItems.get(position).getFilePath())
                : currentMode == msgShowPhotos && parent.getId() == R.id.gv_file_grid ? photos.get(position).getFile()
                : currentMode == msgShowAlbums && parent.getId() == R.id.gv_file_grid ? ((AlbumItem) albumAdapter.getItem(position)).getFile()
                : displayedFiles.get(position));
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Any key, back or not, first resets the photo-viewer controls.
        nextButton.setVisibility(View.INVISIBLE);
        photoNameView.setVisibility(View.INVISIBLE);
        backButton.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
            {
                // Back in photos mode returns to albums. Back in file-list mode goes up one level
                // when the first entry is the '.#' marker. Anything else closes the screen, and
                // the back key is consumed in every case.
                if (currentMode == msgShowPhotos)
                {
                    currentMode = msgShowAlbums;
                    displayedFiles.clear();
                    displayedFiles.addAll(fileManager.getImageFolders());
                    uiHandler.sendEmptyMessage(msgShowAlbums);
                }
                else
                {
                    if (currentMode == msgShowFileList && !displayedFiles.isEmpty())
                    {
                        File selectedPath = displayedFiles.get(0);
                        // To go up one level, you need to determine the ParentFile of the current selectedPath
                        if (selectedPath.getName().equalsIgnoreCase(".#"))
                        {
                            navigateUp(selectedPath);
                            return true;
                        }
                    }
                    exitActivity();
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // 'timage' and 'tvideo' repeat the header photo and video button taps through onClick.
        String pathExtra = intent.getStringExtra("path");
        if (pathExtra != null && pathExtra.equals("timage"))
        {
            onClick(photoButton);
        }
        if (pathExtra != null && pathExtra.equals("tvideo"))
        {
            onClick(videoButton);
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    @SuppressLint("NeedOnRequestPermissionsResult")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // open EMyLive once the permission is granted
        if (requestCode == 1113 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            openEMyLive();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs after onCreate has set mirrorSettingClient, so a pending restart can be sent.
        resumeAfterPermission();
    }
}
