package com.fenrotia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrotia.content.listener.SearchActionExpandListener;
import com.fenrotia.content.listener.SearchQueryTextListener;
import com.fenrotia.content.model.AbstractContent;
import com.fenrotia.content.model.FileContent;
import com.fenrotia.content.user.CloudContext;
import com.fenrotia.content.wrapper.SearchWrapper;
import com.fenrotia.fragment.ExplorerFragment;
import com.fenrotia.logger.ConfigureLog4J;
import com.fenrotia.menu.FenroTiaMenuItem;
import com.fenrotia.menu.FenroTiaMenuItemAdapter;
import com.fenrotia.task.file.FileUploadTask;
import com.fenrotia.task.folder.FolderCreateTask;
import com.fenrotia.tools.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CloudActivity extends Activity {

    private final Logger log = Logger.getLogger(CloudActivity.class);
    final Map<String, String> commonValues = new HashMap<String, String>();
    final List<String> treeNavigation = new ArrayList<String>();
    private CloudContext context = null;
    private ExplorerFragment explorer = null;
    private TextView textViewUsage = null;
    final List<AbstractContent> contents = new ArrayList<AbstractContent>();

    // Files to upload
    final List<Uri> toUpload = new ArrayList<Uri>();
    boolean uploadMode = false;

    // For navigation
    private DrawerLayout mDrawerLayout;
    private CharSequence mTitle;
    private CharSequence mDrawerTitle;
    private String[] navMenuTitles;
    private ActionBarDrawerToggle mDrawerToggle;
    private RelativeLayout leftDrawer;
    private FenroTiaMenuItemAdapter adapter;
    private ArrayList<FenroTiaMenuItem> fenroTiaMenuItems;

    // For left menu
    private ListView menuList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The explorer is built anew below, so the framework must not restore the saved one,
        // whose init never runs.
        super.onCreate(null);

        // Initialize logging
        ConfigureLog4J.configure();
        log.debug("Starting fenrotia");

        // Start background service
        Intent service = new Intent(getApplicationContext(), CloudService.class);
        // startService on a running service does not create a second instance, so calling it on
        // each create is harmless.
        getApplicationContext().startService(service);

        // Open downloaded file
        openDownloadedFileFromIntent();

        // Initialize cloud context and variables
        context = new CloudContext(this);
        // Values are stored as strings, so readers must compare against "0" and "1".
        commonValues.put(Configuration.CURRENT_FOLDER_ID, "0");
        commonValues.put(Configuration.CURRENT_NOTIFICATION, "1");
        commonValues.put(Configuration.SLEEPING, "0");

        /*
         * If the activity has been started we will do stuff with that file we receive
         */
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // Shares without a MIME type are ignored. Both share kinds only queue files, which are
        // sent when the user picks Import.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            handleIntentWithFile(intent);
            uploadMode = true;
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            handleIntentWithMultipleFile(intent);
            uploadMode = true;
        }
        
        
        StatFs sdCardStats = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Casting to float before dividing avoids integer division, which would give 0 whenever
        // any block is used. With 200 of 1000 blocks free the ratio is 0.20, which is not below
        // the threshold, so no cleanup runs.
        float sdFreePercentage = (float)sdCardStats.getAvailableBlocksLong() / sdCardStats.getBlockCountLong(); 
        if(sdFreePercentage < 0.20f){
            // Attempting to clean up the cache to free some spaces
            limitWholeCacheFileSize(Configuration.CACHE_MIN_SIZE);
        }
        
        log.debug("Free space on sd card is " + sdFreePercentage);

        /*
         * Display the login page if the username is empty or not set
         * Even if the username is not well set this will not block the application
         */
        if (context.getUsername().isEmpty())
            startLoginActivity();
        else {
            startWebCloudInterface();
        }
    }

    @Override
    public void onBackPressed() {
        if (treeNavigation.size() > 0) {
            // treeNavigation is a stack of previous folder ids. Back pops and shows the last one,
            // and the activity exits only when the stack is empty.
            String pastFolderId = treeNavigation.remove(treeNavigation.size() - 1);
            explorer.getContentByFolderId(pastFolderId);
            commonValues.put(Configuration.CURRENT_FOLDER_ID, pastFolderId);
        } else
            super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // SLEEPING is "1" while paused and goes back to "0" in onResume.
        commonValues.put(Configuration.SLEEPING, "1");
    }

    @Override
    protected void onResume() {
        super.onResume();
        commonValues.put(Configuration.SLEEPING, "0");
    }

    @Override
    public void onDestroy() {
        // explorer stays null if only the login screen was shown.
        if (explorer != null) {
            explorer.onExit();
            explorer.removeMusicNotification();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Until startWebCloudInterface builds the explorer and the drawer toggle, there is nothing
        // to search or sort, so no menu is shown; it rebuilds the menu once they exist.
        if (explorer == null)
            return false;
        // Inflate the menu; this adds items to the action bar if it is
        // present.
        getMenuInflater().inflate(R.menu.main, menu);

        final SearchWrapper wSearch = new SearchWrapper();

        MenuItem sort = menu.findItem(R.id.action_sort);
        final MenuItem item = menu.findItem(R.id.search_view);
        // The listeners keep the explorer reference that exists when the menu is built, so
        // startWebCloudInterface has the menu rebuilt when it replaces the explorer.
        item.setOnActionExpandListener(new SearchActionExpandListener(wSearch, commonValues, explorer, sort));

        SearchView searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(new SearchQueryTextListener(wSearch, explorer, context, contents));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        // Activate the navigation drawer toggle
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            ret = true;
        } else {
            // The sort dialog depends on the sort item's orderInCategory in the main menu resource
            // being SORT_FILTER. Changing that value there breaks this check.
            if (item.getOrder() == Configuration.SORT_FILTER) {
                displaySortBy();
            }
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    // Navigation drawer
    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        getActionBar().setTitle(mTitle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null)
            mDrawerToggle.syncState();
    }

    private class SlideMenuClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // These positions must follow the order in which startWebCloudInterface adds
            // fenroTiaMenuItems.
            switch (position) {
                case 0: // Import files
                    startImportActivity();
                    break;
                case 1: // Create folder
                    displayNewFolder();
                    break;
                case 2: // Random music
                    explorer.playRandomMusic();
                    break;
                case 3: // Gallery Intent
                    startGalleryActivity(null, true);
                    break;
                case 4: // Settings
                    startLoginActivity();
                    break;
                case 5: // Quit
                    finish();
                    break;
                default:
                    break;
            }
            // The drawer is closed after every item, including Quit.
            mDrawerLayout.closeDrawer(leftDrawer);
        }
    }

    /**
     * Start the cloud Web Interface
     */
    private void startWebCloudInterface() {
        setContentView(R.layout.activity_main);

        // This runs again after a successful login, so contents is cleared in place and the new
        // account is listed from its root. The explorer and the search listener hold this same list.
        contents.clear();
        treeNavigation.clear();
        commonValues.put(Configuration.CURRENT_FOLDER_ID, "0");

        mTitle = mDrawerTitle = getTitle();
        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        menuList = (ListView) findViewById(R.id.list_slidermenu);
        leftDrawer = (RelativeLayout) findViewById(R.id.left_drawer);

        textViewUsage = (TextView) findViewById(R.id.textUsage);
        
        fenroTiaMenuItems = new ArrayList<FenroTiaMenuItem>();

        // nav_drawer_items needs at least six entries, or these indexes fail.
        fenroTiaMenuItems.add(new FenroTiaMenuItem(navMenuTitles[0], android.R.drawable.ic_menu_upload)); // Import
        fenroTiaMenuItems.add(new FenroTiaMenuItem(navMenuTitles[1], R.drawable.ic_menu_archive)); // Create folder
        fenroTiaMenuItems.add(new FenroTiaMenuItem(navMenuTitles[2], android.R.drawable.ic_media_play)); // Random
                                                                                                         // Music
        fenroTiaMenuItems.add(new FenroTiaMenuItem(navMenuTitles[3], android.R.drawable.ic_menu_gallery)); // Gallery
        fenroTiaMenuItems.add(new FenroTiaMenuItem(navMenuTitles[4], android.R.drawable.ic_menu_preferences)); // Preferences
        fenroTiaMenuItems.add(new FenroTiaMenuItem(navMenuTitles[5], android.R.drawable.ic_menu_close_clear_cancel)); // Quit

        menuList.setOnItemClickListener(new SlideMenuClickListener());

        adapter = new FenroTiaMenuItemAdapter(getApplicationContext(), fenroTiaMenuItems);
        menuList.setAdapter(adapter);

        // enabling action bar app icon and behaving it as toggle button
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.app_name,
                R.string.app_name) {
            @Override
            public void onDrawerClosed(View view) {
                getActionBar().setTitle(mTitle);
                // calling onPrepareOptionsMenu() to show action bar icons
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                getActionBar().setTitle(mDrawerTitle);
                // calling onPrepareOptionsMenu() to hide action bar icons
                invalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // A new fragment is created on each call, and the old one's player and proxy stop.
        // commit only schedules the replace, so init runs before the fragment is attached.
        if (explorer != null) {
            explorer.onExit();
            explorer.removeMusicNotification();
        }
        explorer = new ExplorerFragment();
        // Insert the fragment by replacing any existing fragment
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.frame_container, explorer).commit();

        // Initialize the explorer
        explorer.init(this, commonValues, contents, treeNavigation, context, textViewUsage);
        invalidateOptionsMenu();

        if (uploadMode)
            Toast.makeText(this, R.string.upload_description, Toast.LENGTH_LONG).show();
    }

    public void startGalleryActivity(FileContent file, Boolean random) {
        List<String> imagesUrl = new ArrayList<String>();
        int imagesPosition = 1;
        for (AbstractContent content : contents) {
            // If the content is a file and it's a picture
            if (content instanceof FileContent && ((FileContent) content).getIsPicture()) {
                // Each picture is loaded from the server by its file id, and the auth token is
                // passed along for the request.
                imagesUrl.add(context.getUrl() + Configuration.FILES_GET + "?file_id=" + content.getId());

                if (file != null && content.getId().equals(file.getId())) {
                    // This is the index of the clicked picture in imagesUrl, so the third picture
                    // gives 2. If file is null or not found, the position stays 1.
                    imagesPosition = imagesUrl.size() - 1;
                }
            }
        }
        if (imagesUrl.size() == 0) {
            Toast.makeText(this, R.string.no_picture, Toast.LENGTH_SHORT).show();
        } else {
            // After a shuffle the clicked picture's index means nothing, so a fixed position is
            // used.
            if (random) {
                imagesPosition = 1;
                Collections.shuffle(imagesUrl);
            }

            Intent intent = new Intent(this, GalleryActivity.class);
            intent.putExtra(Configuration.EXTRA_XWSSE, context.getAuthToken());
            intent.putExtra(Configuration.EXTRA_IMAGES, imagesUrl.toArray(new String[imagesUrl.size()]));
            intent.putExtra(Configuration.EXTRA_IMAGE_POSITION, imagesPosition);

            startActivity(intent);
        }
    }

    public void startVideoActivity(FileContent file) {
        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra(Configuration.EXTRA_XWSSE, context.getAuthToken());
        intent.putExtra(Configuration.EXTRA_VIDEO_LINK, context.getUrl() + Configuration.FILES_GET + "?file_id="
                + file.getId());

        startActivity(intent);
    }

    private void startImportActivity() {

        // In upload mode, Import sends the files received through a share to the current folder
        // instead of opening the picker. Upload mode then ends.
        if (uploadMode) {

            uploadFiles(commonValues.get(Configuration.CURRENT_FOLDER_ID));
            explorer.refreshCurrentFolder();
            uploadMode = false;
        } else {
            Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
            photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
            photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            photoPickerIntent.setType("*/*");
            startActivityForResult(photoPickerIntent, Configuration.IMPORT_INTENT);
        }
    }

    public void startLoginActivity() {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        loginIntent.putExtra("com.fenrotia.URL", context.getUrl());
        loginIntent.putExtra("com.fenrotia.USERNAME", context.getUsername());
        loginIntent.putExtra("com.fenrotia.PASSWORD", context.getPassword());
        loginIntent.putExtra("com.fenrotia.GALLERIE", context.getGallery());
        loginIntent.putExtra("com.fenrotia.REMOTEFOLDER", context.getRemoteFolder());
        loginIntent.putExtra("com.fenrotia.WIFIONLY", context.getWifiOnly());
        startActivityForResult(loginIntent, Configuration.LOGIN_INTENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == Configuration.LOGIN_INTENT) {
            // Only RESULT_OK applies new settings and rebuilds the interface. The result keys
            // differ from the extra names sent to LoginActivity.
            if (resultCode == RESULT_OK) {
                context.setUrl(data.getStringExtra("url"));
                context.setUsername(data.getStringExtra("username"));
                context.setPassword(data.getStringExtra("password"));
                context.setGallery(data.getStringExtra("gallery"));
                context.setRemoteFolder(data.getStringExtra("remotefolder"));
                context.setWifiOnly(data.getStringExtra("wifionly"));

                startWebCloudInterface();
            }
        } else if (requestCode == Configuration.IMPORT_INTENT) {
            try {
                // When the picker returns no data, this throws, and the outer catch only logs it.
                // Nothing is queued or uploaded in that case.
                Uri selectedImage = data.getData();

                if (selectedImage != null) {
                    toUpload.add(selectedImage);
                }

                /*
                 * If we've made a multiple choice, we must now upload each file
                 */
                try {
                    // Multiple picks arrive as ClipData. Each URI is queued after the single one
                    // from getData, if there was one.
                    ClipData uris = data.getClipData();
                    if (uris != null) {
                        for (int i = 0; i < uris.getItemCount(); i++) {
                            toUpload.add(uris.getItemAt(i).getUri());
                        }
                    }
                } catch (Exception e) {
                    // Submitting multiple element is not available on this platform
                }
                // This sends everything in toUpload, including shared files not yet uploaded, to
                // the folder open now.
                uploadFiles(commonValues.get(Configuration.CURRENT_FOLDER_ID));
            } catch (Exception e) {
                log.debug("noting has been selected in the gallery");
            }
        }
    }

    /**
     * Display a alert to create a new empty folder
     */
    public void displayNewFolder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View inflated = getLayoutInflater().inflate(R.layout.dialog_new_folder, null);
        builder.setView(inflated);

        // Set up the buttons
        final EditText editFolderName = (EditText) inflated.findViewById(R.id.new_folder_name);
        builder.setPositiveButton(R.string.new_folder, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    String folderName = editFolderName.getText().toString();

                    // Only an empty name is rejected. A name made only of spaces is still sent.
                    if (!folderName.isEmpty()) {
                        // The task takes its parameters in this order: folder name, parent folder
                        // id.
                        new FolderCreateTask(explorer, context).execute(new String[] { folderName,
                                commonValues.get(Configuration.CURRENT_FOLDER_ID) });
                    } else {
                        Toast.makeText(CloudActivity.this, R.string.empty_folder_name, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(CloudActivity.this, R.string.internal_error, Toast.LENGTH_SHORT).show();
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Toast.makeText(CloudActivity.this, R.string.created_cancel, Toast.LENGTH_SHORT).show();
            }
        });
        builder.create().show();
    }

    /**
     * Display a alert to chose how to sort files
     */
    public void displaySortBy() {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle(R.string.sort_by)
                .setSingleChoiceItems(R.array.sort_by_options, context.getSort(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.setSort(which);
                        explorer.updateListView(false);
                        dialog.dismiss();
                    }
                });

        // 3. Get the AlertDialog from create()
        builder.create().show();
    }

    /**
     * @brief limit the size of the cache
     * @param AmountInBytes
     *            the amount of storage cached bytes in the system
     */
    private void limitWholeCacheFileSize(long AmountInBytes) {
        try {
            File dir;
            File dirFiles;

            String baseSdCard = Environment.getExternalStorageDirectory().toString();

            // Clean up previously created files
            dirFiles = new File(baseSdCard + Configuration.SD_CARD_PATH_FILE);
            // Every file in this folder is deleted whatever the cache size. The folder is made
            // first, as nothing may have been downloaded yet.
            dirFiles.mkdirs();
            for (File fileToDelete : dirFiles.listFiles()) {
                try {
                    fileToDelete.delete();
                } catch (Exception e) {
                    log.debug(e.toString());
                }
            }

            // Counter of the number of bytes
            long currentSize = 0;

            // List of all directories
            dir = new File(baseSdCard + Configuration.SD_CARD_PATH);

            // Directories of each users
            for (File dirUser : dir.listFiles()) {
                // Check all files
                for (File file : dirUser.listFiles()) {
                    // Modify the size
                    currentSize += file.length();

                    // The running total also counts files already deleted, so once the limit is
                    // crossed every later file is deleted. With a limit of 100 and files of 60, 50
                    // and 10 bytes, the first is kept and the other two are deleted. Which files
                    // survive depends on the order listFiles returns.
                    if (currentSize > AmountInBytes) {
                        try {
                            file.delete();
                        } catch (Exception e) {
                            log.error(e.toString());
                        }
                    }
                }
            }
            Toast.makeText(this, R.string.clean_file_ok, Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            Toast.makeText(this, R.string.internal_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Upload files
     * 
     * @param id
     *            Folder ID where the file will be uploaded
     */
    private void uploadFiles(String id) {
        // A failed file is reported and the rest continue. The queue is cleared even for files
        // that failed.
        for (Uri file : toUpload) {
            try {
                makeUploadRequestTask(file, id);
            } catch (Exception e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
                log.error("unable to send file, error is " + e.toString());
            }
        }
        // Files already sent must not be uploaded again next time
        toUpload.clear();
    }

    /**
     * Upload a file
     * 
     * @param uri
     *            Uri of the file
     * @param folderId
     *            Folder ID where the file will be uploaded
     */
    private void makeUploadRequestTask(Uri uri, String folderId) {
        // A URI whose path cannot be resolved is skipped with no message.
        String filePath = FileUtils.getPath(getApplicationContext(), uri);
        if (filePath != null) {
            String fileDate = FileUtils.getFileDate(getApplicationContext(), uri);
            // The task takes its parameters in this order: path, date, target folder id.
            new FileUploadTask(explorer, context, commonValues).execute(new String[] { filePath, fileDate, folderId });
        }
    }

    /**
     * Function to open a file receives though intent
     */
    private void openDownloadedFileFromIntent() {
        // This runs on every onCreate, because getIntent keeps the starting intent. If no app can
        // view the MIME type, only a toast is shown.
        String toOpenFile = getIntent().getStringExtra(Configuration.EXTRA_OPEN);
        if (toOpenFile != null) {
            File file = new File(toOpenFile);
            String mime = FileUtils.getMimeType(file);

            Intent i = new Intent();
            i.setAction(android.content.Intent.ACTION_VIEW);
            i.setDataAndType(Uri.fromFile(file), mime);

            try {
                Toast.makeText(this, R.string.file_opening, Toast.LENGTH_SHORT).show();
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.no_file_application, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Function to deal with files which are sent to the app
     * 
     * @param intent
     *            The intent data
     */
    private void handleIntentWithFile(Intent intent) {
        // A share without EXTRA_STREAM queues nothing.
        Uri file = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (file != null) {
            log.error("uri is " + file.toString());
            toUpload.add(file);
        }
    }

    /**
     * Function to deal with files which are sent to the app (multiple)
     * 
     * @param intent
     *            The intent data
     */
    private void handleIntentWithMultipleFile(Intent intent) {
        ArrayList<Uri> listURI = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

        if (listURI != null) {
            for (Uri file : listURI) {
                log.debug("uri is " + file.toString());
                toUpload.add(file);
            }
        }
    }
}
