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
 * Task que obtiene el contenido de una carpeta (de la caché o del servidor)
 * y actualiza la lista del explorador.
 */
public class SyncTask extends AsyncTask<String, Void, Integer> {

    /** Contenedor de los archivos y carpetas */
    private List<AbstractContent> items;
    /** Respuesta del servidor con el contenido solicitado de carpetas y archivos */
    private Document contents = null;
    /** Respuestas previas por ID de carpeta */
    private Map<String, Document> previousSyncRequest;
    /** ID del directorio a sincronizar */
    private String folderId = "";
    /** Información del usuario */
    private CloudContext context;
    /** Activity principal */
    private CloudActivity activity;
    /** Fragmento del explorador de archivos */
    private ExplorerFragment explorer;
    /** Verdadero si la solicitud ya se ha ejecutado en otra ocasión */
    private Boolean hasCacheRequest = false;
    /** Indica si hay que bajar la lista de nuevo hasta el final */
    private Boolean scrollListAtEnd = false;

    /**
     * Constructor de la clase.
     */
    public SyncTask(ExplorerFragment applicationActivity, CloudContext context,
                    List<AbstractContent> items,
                    Map<String, Document> cacheSyncRequest,
                    String folderId) {

        this.explorer = applicationActivity;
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
     * Hace que la lista se desplace al final al actualizarse.
     */
    public void activateScrollListToTop() {
        this.scrollListAtEnd = true;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    /**
     * Obtiene el contenido de la carpeta. Devuelve 1 si hay contenido,
     * 0 si el servidor no devolvió nada y -1 si hubo un error.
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
                SyncRequest openSessionRequest = new SyncRequest(context);
                contents = openSessionRequest.getContentById(folderId);

                boolean hasContent = (contents != null);
                // A null response yields 0, which sends the user back to the login screen.
                errorCode = hasContent ? 1 : 0;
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
     * Método que actualiza la información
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
                    explorer.updateListView(scrollListAtEnd);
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
     * Extrae el total de los usados
     */
    private void extractAndUpdateTotalSpace() {
        // Only the first total_space element is read, and its text must parse as a long.
        String strSpace = contents.getElementsByTagName("total_space").item(0).getTextContent();
        Long spaceUsed = Long.parseLong(strSpace);
        context.setTotalSpaceUsed(spaceUsed);
    }


    /**
     * Construye la lista de carpetas y archivos a partir de la respuesta del servidor.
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
