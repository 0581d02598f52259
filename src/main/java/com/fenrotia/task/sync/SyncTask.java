package com.fenrotia.task.sync;

import android.os.AsyncTask;
import android.widget.Toast;

import com.fenrotia.CloudActivity;
import com.fenrotia.R;
import com.fenrotia.content.model.AbstractContent;
import com.fenrotia.content.model.FileContent;
import com.fenrotia.content.model.FolderContent;
import com.fenrotia.content.user.CloudContext;
import com.fenrotia.fragment.ExplorerFragment;
import com.fenrotia.request.SyncRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Task that gets a folder's content (from the cache or from the server)
 * and updates the explorer's list.
 */
public class SyncTask extends AsyncTask<String, Void, Integer> {

    /** Holder of the files and folders */
    private List<AbstractContent> items;
    /** The server's reply with the requested folders and files */
    private Document contents = null;
    /** Previous replies by folder ID */
    private Map<String, Document> previousSyncRequest;
    /** ID of the folder to sync */
    private String folderId = "";
    /** The user's information */
    private CloudContext context;
    /** Main activity */
    private CloudActivity activity;
    /** The file explorer fragment */
    private ExplorerFragment explorer;
    /** True if the request has already been run before */
    private Boolean hasCacheRequest = false;
    /** Whether the list is to be scrolled back to the top */
    private Boolean scrollListToTop = false;

    /**
     * Constructor of the class.
     */
    public SyncTask(ExplorerFragment explorer, CloudContext context,
                    List<AbstractContent> items,
                    Map<String, Document> cacheSyncRequest,
                    String folderId) {

        this.explorer = explorer;
        this.activity = (CloudActivity) explorer.getActivity();
        this.items = items;
        this.context = context;
        this.previousSyncRequest = cacheSyncRequest;
        this.folderId = folderId;
        // Evaluated once, when the task is built, so entries added to the map later are not seen
        // by this task.
        this.hasCacheRequest = previousSyncRequest.containsKey(this.folderId);
    }

    /**
     * Makes the list scroll to the top when it is updated.
     */
    public void activateScrollListToTop() {
        this.scrollListToTop = true;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    /**
     * Gets the folder's content. Returns 1 if there is content,
     * 0 if the server returned nothing and -1 if there was an error.
     */
    @Override
    protected Integer doInBackground(String ... result) {
        Integer errorCode;
        // The key can be present with a null value, so both the key and the stored document are
        // checked before the server request is skipped.
        boolean isCacheRequest = (hasCacheRequest && previousSyncRequest.get(folderId) != null);

        if (isCacheRequest) {
            contents = previousSyncRequest.get(folderId);
            errorCode = 1;
        }
        else {
            try {
                SyncRequest syncRequest = new SyncRequest(context);
                contents = syncRequest.getContentById(folderId);

                // A null response yields 0, which sends the user back to the login screen.
                errorCode = (contents != null) ? 1 : 0;
            }
            catch (Exception e) {
                // Any failure of the request yields -1, which shows the network error for this
                // folder.
                errorCode = -1;
            }
        }
        return errorCode;
    }


    /**
     * Method that updates the information
     * @param result
     */
    @Override
    protected void onPostExecute(Integer result) {
        // An explorer that is gone (the activity closed, or a new sign-in replaced it) shows nothing.
        if (!explorer.isAdded()) {
            return;
        }
        if(result == 1) {
            // Stores the document under this folder ID, so the next task for the same folder reads
            // it from the map without contacting the server.
            previousSyncRequest.put(folderId, contents);
            extractAndUpdateTotalSpace();
            extractFilesAndFolders();
            explorer.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The flag set by activateScrollListToTop is passed here and defaults to
                    // false.
                    explorer.updateListView(scrollListToTop);
                }
            });
        }
        else if(result == 0) {
            Toast.makeText(explorer.getActivity(), R.string.incorrect_user, Toast.LENGTH_SHORT).show();
            explorer.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.startLoginActivity();
                }
            });
        }
        else if (result == -1) {
            explorer.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    explorer.displayErrorNetwork(folderId);
                }
            });
        }
    }


    /**
     * Extracts the total space used
     */
    private void extractAndUpdateTotalSpace() {
        // Only the first total_space element is read, and its text must parse as a long.
        context.setTotalSpaceUsed(Long.parseLong(contents.getElementsByTagName("total_space").item(0).getTextContent()));
    }


    /**
     * Builds the list of folders and files from the server's reply.
     */
    private void extractFilesAndFolders() {
        // The caller's list is emptied and refilled in place, so the explorer sees the new content
        // through the same reference.
        items.clear();
        List<FolderContent> folderList = new ArrayList<FolderContent>();
        List<FileContent> fileList = new ArrayList<FileContent>();

        NodeList nodeFolderList = contents.getElementsByTagName("folders");
        for (int i=0; i< nodeFolderList.getLength(); i++) {
            // Each folders element becomes one FolderContent built from its child nodes.
            NodeList child = nodeFolderList.item(i).getChildNodes();
            folderList.add(new FolderContent(child));
        }

        NodeList nodeFileList = contents.getElementsByTagName("files");
        for (int i=0; i<nodeFileList.getLength(); i++) {
            NodeList child = nodeFileList.item(i).getChildNodes();
            fileList.add(new FileContent(child));
        }

        // Folders are added before files, so they always come first in the list.
        items.addAll(folderList);
        items.addAll(fileList);
    }

}
