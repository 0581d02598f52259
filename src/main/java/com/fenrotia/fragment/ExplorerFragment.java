/*
 * Shows one folder of a remote cloud store as a list, reacts to taps and long presses by launching
 * async tasks (download, rename, delete, share, sync), plays music files through a local streaming
 * proxy, and loads picture thumbnails through the image loader. The caller must call init before
 * the view is created, because onCreateView reads the activity, the contents list and the shared
 * commonValues map it supplies. The contents list is shared with the list adapter and with each
 * SyncTask, and dataCache holds parsed folder documents by folder id, so a sync can reuse them
 * unless an entry is evicted first. Music state (playlist, index, seek flags) is kept in fields
 * that the player listeners, the music buttons and the audio focus listener all read and change.
 */
package com.fenrotia.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrotia.CloudActivity;
import com.fenrotia.Configuration;
import com.fenrotia.R;
import com.fenrotia.content.ContentAdapter;
import com.fenrotia.content.comparator.ContentComparator;
import com.fenrotia.content.model.AbstractContent;
import com.fenrotia.content.model.FileContent;
import com.fenrotia.content.model.FolderContent;
import com.fenrotia.content.model.Share;
import com.fenrotia.content.user.CloudContext;
import com.fenrotia.content.wrapper.AdapterWrapper;
import com.fenrotia.request.base.MediaStreamProxy;
import com.fenrotia.request.base.ssl.HttpsClientFactory;
import com.fenrotia.request.gallery.GalleryImageDownloader;
import com.fenrotia.task.file.FileDeleteTask;
import com.fenrotia.task.file.FileDownloadTask;
import com.fenrotia.task.file.FilePreviewDownloadTask;
import com.fenrotia.task.file.FileRenameTask;
import com.fenrotia.task.folder.FolderDeleteTask;
import com.fenrotia.task.folder.FolderRenameTask;
import com.fenrotia.task.share.ShareTask;
import com.fenrotia.task.share.UnshareTask;
import com.fenrotia.task.sync.SyncTask;
import com.fenrotia.tools.Tools;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * List fragment that also serves as the swipe-to-refresh listener, so a pull-down gesture lands in
 * onRefresh.
 */
public class ExplorerFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	
	private final Logger log = Logger.getLogger(ExplorerFragment.class);
	/**
	 * Used only by displayDetail to show a content date as day/month/year with 24-hour time.
	 */
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	/**
	 * Parsed folder documents keyed by folder id and handed to every SyncTask; openFolder and
	 * refreshCurrentFolder remove an entry so that folder is fetched again, while
	 * getContentByFolderId leaves the cache as it is.
	 */
	final Map<String, Document> dataCache = new HashMap<String, Document>();
	/**
	 * Map supplied by init and shared with the rest of the app; this class reads and writes the
	 * current folder id and the notification counter, and reads the search flag.
	 */
	private Map<String, String> commonValues = null; 
	private CloudContext context = null;
	/**
	 * Same list instance the adapter displays and SyncTask fills; sortContent reorders it in
	 * place.
	 */
	private List<AbstractContent> contents = null;
	/**
	 * Ids of the folders left behind: openFolder appends the current folder id before moving to a
	 * new one.
	 */
	private List<String> treeNavigation = null;
	private ListView listContent = null;
	private SwipeRefreshLayout swipeLayout = null;
 	/**
 	 * Wraps the ContentAdapter built in onCreateView; every click, scroll and refresh path reads
 	 * items through it.
 	 */
 	final AdapterWrapper wAdapter = new AdapterWrapper();
 	private TextView textViewUsage = null;
 	// music 
 	final MediaPlayer musicPlayer = new MediaPlayer(); 
 	/**
 	 * Set when the user presses stop, so the error listener can skip the network error toast for
 	 * errors caused by that stop.
 	 */
 	private boolean musicStopRequested = false; 
 	private List<FileContent> playlistMusic = new ArrayList<FileContent>();
 	/**
 	 * Position in playlistMusic of the track being played; previous/next wrap it around the
 	 * playlist ends.
 	 */
 	private int currentMusicIndex = 0;
 	/**
 	 * Created on the first playback and reused afterwards; the player always streams from it
 	 * rather than from the server.
 	 */
 	private MediaStreamProxy localProxy = null;
 	private AudioManager audioManager = null;
	/**
	 * Notification id (and pending intent request code) for the now-playing notification, taken in
	 * init from the shared counter.
	 */
	private Integer musicNotificationId;
 	/**
 	 * True while the user drags the seek bar, so the periodic update does not move the thumb under
 	 * the finger.
 	 */
 	private Boolean doNotUpdateSeekBar = false;
 	/**
 	 * Becomes true only once buffering reports 100%; until then seeks are refused and the bar
 	 * snaps back.
 	 */
 	private Boolean userCanSeek = false;
 	final Handler seekHandler = new Handler();
 	// image gallery 
 	protected ImageLoader imageLoader = ImageLoader.getInstance();
 	private DisplayImageOptions loaderOptions = null;
 	/**
 	 * -1 means not measured yet; loadImageThumbnail fills it once from the file icon width.
 	 */
 	private int bitmapWidth = -1;
	private CloudActivity activity = null;
	
	/**
	 * Body of the seek bar update loop: seekUpdation reposts this runnable each second, and
	 * exceptions are logged so one failed update does not escape the handler.
	 */
	final Runnable seekUpdater = new Runnable() {
        @Override
		public void run() {
        	try {
                seekUpdation();
            } catch (Exception e) {
    			log.error("Error is " + e.toString());
            }
        }
    }; 
	
	/**
	 * Reacts to other apps taking audio: a duckable loss lowers the volume to 20%, a transient
	 * loss pauses, a regained focus restarts at full volume, and a permanent loss stops the
	 * player, hides the controls and gives the focus back.
	 */
	AudioManager.OnAudioFocusChangeListener audioManagerChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			if (focusChange==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
				musicPlayer.setVolume(0.2f, 0.2f);
				log.debug("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
			} else if ( focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				musicPlayer.pause();
				log.debug("AUDIOFOCUS_LOSS_TRANSIENT");
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				// Volume is set back to 1 here because a previous duckable loss may have left it
				// at 0.2.
				musicPlayer.start();
				musicPlayer.setVolume(1, 1);
				log.debug("AUDIOFOCUS_GAIN");
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				// On a permanent loss the player is stopped and reset, so playback can only resume
				// by starting a track again.
				musicPlayer.stop();
				musicPlayer.reset();
				hideMusicButtons();
				audioManager.abandonAudioFocus(audioManagerChangeListener);
				log.debug("AUDIOFOCUS_LOSS");
			}
		}
	};
	
	/**
	 * Must run before onCreateView. The notification id is one more than the stored counter, and
	 * the counter is written back so the next component gets a fresh id: a stored "3" gives id 4
	 * and leaves "4". A missing or non-numeric counter makes parseInt throw NumberFormatException.
	 */
	public void init(CloudActivity activity, Map<String, String> commonValues, List<AbstractContent> contents, List<String> treeNavigation, CloudContext context, TextView textViewUsage) {
		this.activity = activity;
		this.commonValues = commonValues;
		this.contents = contents;
		this.context = context;
		this.treeNavigation = treeNavigation;
		this.textViewUsage = textViewUsage;
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		musicNotificationId = Integer.parseInt(this.commonValues.get(Configuration.CURRENT_NOTIFICATION))+1;
		this.commonValues.put(Configuration.CURRENT_NOTIFICATION, musicNotificationId.toString());
	}
	
	/**
	 * Stops and resets the player when it is playing, then releases it, playing or not, and gives
	 * up the audio focus. The local proxy is stopped if one was started.
	 */
	public void onExit() {
		// clean music resources 
		if (musicPlayer.isPlaying()) {
			musicPlayer.stop();
			musicPlayer.reset();
		}
		// release runs whether or not the player was playing; after it the shared musicPlayer
		// cannot be used again, so onExit has to be the last call on the music side.
		musicPlayer.release();
		audioManager.abandonAudioFocus(audioManagerChangeListener);
		// clean proxy 
		if (localProxy != null) {
			localProxy.stop();
		}
	}
		
	/**
	 * Builds the list screen, wires the click, long-click and scroll listeners, then starts
	 * loading the folder whose id is stored under CURRENT_FOLDER_ID.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_home, container, false);
		// set background same theme as OS
		try {
		     // Resolves the theme's action bar style and, when that style is a resource reference,
		     // gives the music control block the same background; any failure is only logged and
		     // the block keeps its layout background.
		     TypedValue typedValue = new TypedValue();
 		     activity.getTheme().resolveAttribute(android.R.attr.actionBarStyle, typedValue, true);
		     if (typedValue.type == TypedValue.TYPE_REFERENCE) {
 		    	TypedArray typedArray = activity.obtainStyledAttributes(typedValue.resourceId, new int[] { android.R.attr.background });
		    	typedArray.getValue(0, typedValue);
		    	LinearLayout blockBtn = (LinearLayout) rootView.findViewById(R.id.blockMusic);
		        blockBtn.setBackgroundResource(typedValue.resourceId);
		        // The TypedArray is recycled after use, as the styled attributes API requires.
		        typedArray.recycle();
		     }
		} catch (Exception e) {
			log.error("Unable to set same theme as os, error is " + e.toString());
		}
		// swipe to refresh 
		swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
	    // Pull-down gestures now call onRefresh on this fragment.
	    swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light, 
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		// prepare content view 
		wAdapter.setAdapter(new ContentAdapter(inflater, contents));
		listContent = (ListView)rootView.findViewById(R.id.listViewContent);
		listContent.setAdapter(wAdapter.getAdapter());
		// prepare options for image loader 
		initImageLoader(getActivity().getApplicationContext());
		// Defining on long click - open dialog menu
		listContent.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		        @Override
				public boolean onItemLongClick(AdapterView<?> parent, final View view,int position, long id) {
		        	 final AbstractContent item = (AbstractContent) wAdapter.getAdapter().getItem(position);
		        	 // The array resource depends on the item type; for files it also fixes which
		        	 // index mapping handlerLongClickFile must use.
		        	 int itemArray = 0;
		        	 // we store item array resource 
		        	 if (item instanceof FileContent) { 
		        		 itemArray = ((FileContent) item).getArrayOfAction();
		        	 } else if (item instanceof FolderContent) {
		        		 itemArray = ((FolderContent) item).getArrayOfAction();
		        	 }
		        	// Use the Builder class for convenient dialog construction
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.actions_long_click)
		            .setItems(itemArray, new DialogInterface.OnClickListener() {
		                       @Override
							public void onClick(DialogInterface dialog, int which) {
		                    	   // which is the position of the chosen entry in that array; the
		                    	   // two handlers turn positions into actions.
		                    	   if (item instanceof FolderContent) {
	                    			   handlerLongClickFolder(which, (FolderContent)item);
		                    	   } else if (item instanceof FileContent) {
		                    		   handlerLongClickFile(which, (FileContent)item); 
		                    	   }
		                       }
					});
					// Create the AlertDialog object and show it
					builder.create().show();
		        	// Returning true consumes the long press, so the normal click listener does
		        	// not also fire.
		        	return true;
		        }
		});
		// Defining on click - download / open a folder
		listContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AbstractContent item = (AbstractContent) wAdapter.getAdapter().getItem(position);
	    		// Checks run in a fixed order (music, video, picture, then plain download), so a
	    		// file flagged as more than one kind takes the first match.
	    		if (item instanceof FileContent) { 
	    			final FileContent file = (FileContent) item;
	    			if (file.getIsMusic()) {
	    				playCurrentMusic(file);
	    			} else if (file.getIsVideo()) { 
	    				activity.startVideoActivity(file);
	    			} else if (file.getIsPicture()) {
	    				activity.startGalleryActivity(file, false);
	    			} else { 
	    				downloadFile(file);
	    			}
	    		} else if (item instanceof FolderContent) { 
	    			openFolder(item.getId());
	    		}
			}
		});
		// when scrolling stops, load preview pictures of the visible items 
		listContent.setOnScrollListener(new AbsListView.OnScrollListener() {
		    // Visible range recorded by onScroll, with last exclusive: first 5 and 8 visible items
		    // give last 13, so an idle scroll loads thumbnails for positions 5 to 12.
		    int first = 0;
		    int last = 0;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Thumbnails load only once scrolling stops, so flinging through a long list does
                // not queue a request per passing row.
                if (scrollState == SCROLL_STATE_IDLE) {
                	for (int i=first; i<last; i++) {
        				AbstractContent item = (AbstractContent) wAdapter.getAdapter().getItem(i);
        				if (item instanceof FileContent && ((FileContent) item).getIsPicture()) {
        					loadImageThumbnail((FileContent) item);
        				}
        		    }
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                first = firstVisibleItem;
                last = firstVisibleItem + visibleItemCount;
            }
        });
		// get content of current folder 
		getContentByFolderId(commonValues.get(Configuration.CURRENT_FOLDER_ID));
		return rootView;
	}
	
	/**
	 * Builds two lists with matching indexes, share ids and display emails, showing an empty email
	 * as "(anonyme)". A checked row adds its id to the selection and an unchecked row removes it;
	 * with shares s1 and s2, ticking the second row gives which = 1 and selects s2.
	 */
	private void displayShare(AbstractContent content) {
		final List<String> emails = new ArrayList<String>();
		final List<String> shareIds = new ArrayList<String>();
		for (Share share : content.getShares() ) {
			shareIds.add(share.getId());
			if (share.getEmail().isEmpty()) {
				emails.add("(anonyme)");
			} else {
				emails.add(share.getEmail());
			}
		}
		// Starts empty because the dialog opens with no rows checked.
		final List<String> selectedShareIds = new ArrayList<String>();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.delete_sharings)
       		   .setMultiChoiceItems(Tools.listToStringArray(emails), null, 
     				   new DialogInterface.OnMultiChoiceClickListener() {
     				@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						if (isChecked) {
                            // If the user checked the item, add it to the selected items
							selectedShareIds.add(shareIds.get(which));
                        } else if (selectedShareIds.contains(shareIds.get(which))) {
                            // Else, if the item is already in the array, remove it 
                        	selectedShareIds.remove(shareIds.get(which));
                        }
					}
       		   })
               .setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
               	@Override
				public void onClick(DialogInterface dialog, int id) {
               		// UnshareTask runs only when at least one share was ticked; otherwise a toast
               		// says nothing was removed.
               		if (selectedShareIds.size() > 0) {
               			new UnshareTask(ExplorerFragment.this, context, selectedShareIds).execute(new String[]{});
               		} else {
    					Toast.makeText(getActivity(), R.string.no_sharings_deleted, Toast.LENGTH_SHORT).show();
    				}
               	}
               })
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   @Override
				public void onClick(DialogInterface dialog, int id) {
                	  // do nothing 
                   }
               });      
		builder.create().show();
	}
	
	private void displayAddShare(final AbstractContent content) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Pass null as the parent view because its going in the dialog layout
		View dialogView = inflater.inflate(R.layout.dialog_share, null);
		builder.setView(dialogView);
		final EditText emailText = (EditText) dialogView.findViewById(R.id.share_email);
		builder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				String contentId = content.getId();
				String email = emailText.getText().toString();
				// Only a non-empty invalid address is refused; an empty field passes and is sent
				// as an empty email.
				if (!email.isEmpty() && !Tools.isValidEmail(email)) {
					Toast.makeText(getActivity(), R.string.invalid_email, Toast.LENGTH_SHORT).show();
				} else {
					// ShareTask receives the content kind ("file" or "folder"), its id and the
					// email, in that order.
					if (content instanceof FileContent) {
						new ShareTask(ExplorerFragment.this, context).execute(new String[]{"file", contentId, email});	
					} else if  (content instanceof FolderContent) {
						new ShareTask(ExplorerFragment.this, context).execute(new String[]{"folder", contentId, email});	
					}
				}
        	}
         })
         .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
             @Override
			public void onClick(DialogInterface dialog, int id) {
          	  // do nothing 
             }
         });      
		builder.create().show();
	}
	
	/**
	 * Opens a text field filled with the current name. A file rename sends id, new name,
	 * containing folder id and current version; anything else is cast to FolderContent and sends
	 * its parent id instead.
	 */
	private void displayRename(final AbstractContent content) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Pass null as the parent view because its going in the dialog layout
		View dialogView = inflater.inflate(R.layout.dialog_rename, null);
		builder.setView(dialogView);
		final String oldName = content.getName();
        final EditText editNewName = (EditText) dialogView.findViewById(R.id.folder_rename);
        editNewName.setText(oldName);
		builder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				String newName = editNewName.getText().toString();
				// The only check is that the name changed; an unchanged name shows a toast and
				// starts no task.
				if (!oldName.equals(newName)) {
					if (content instanceof FileContent) { 
						String folderId = ((FileContent)content).getFolderId();
						new FileRenameTask(ExplorerFragment.this, context).execute(new String[]{content.getId(), newName, folderId, content.getCurrentVersion()});
					} else {
						String parentId = ((FolderContent)content).getParentId();
						new FolderRenameTask(ExplorerFragment.this, context).execute(new String[]{content.getId(), newName, parentId, content.getCurrentVersion()});
					}
				} else {
					Toast.makeText(getActivity(), R.string.invalid_new_content_name, Toast.LENGTH_SHORT).show();
				}
        	}
         })
         .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
             @Override
			public void onClick(DialogInterface dialog, int id) {
          	  // do nothing 
             }
         });      
		builder.create().show();
	}
	
	/**
	 * Asks for confirmation, then starts a file or folder delete task with the content id and its
	 * current version.
	 */
	private void displayDelete(final AbstractContent content) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.confirm_delete)
			.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
               	@Override
				public void onClick(DialogInterface dialog, int id) {
               		if (content instanceof FileContent) { 
						new FileDeleteTask(ExplorerFragment.this, context).execute(new String[]{content.getId(), content.getCurrentVersion()});
					} else {
						new FolderDeleteTask(ExplorerFragment.this, context).execute(new String[]{content.getId(), content.getCurrentVersion()});
					}
               	}
		    })
		    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
               @Override
			public void onClick(DialogInterface dialog, int id) {
            	  // do nothing 
               }
           });      
		builder.create().show();
	}
	
	/**
	 * Shows name, share count, size (only for files, "-" for folders) and date in a dialog with a
	 * single close button.
	 */
	public void displayDetail(AbstractContent content) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Pass null as the parent view because its going in the dialog layout
		View dialogView = inflater.inflate(R.layout.dialog_details, null);
		final TextView detailName = (TextView) dialogView.findViewById(R.id.detailName);
		final TextView detailSize = (TextView) dialogView.findViewById(R.id.detailSize);
		final TextView detailShareNumber = (TextView) dialogView.findViewById(R.id.detailShareNumber);
		final TextView detailDate = (TextView) dialogView.findViewById(R.id.detailDate);
		detailName.setText(content.getName());
		detailShareNumber.setText(""+content.getShares().size());
		if (content instanceof FileContent) {
			detailSize.setText(((FileContent) content).getSizeText());	
		} else {
			detailSize.setText("-");
		}
		// getDate is treated as seconds since the epoch and multiplied by 1000 for Date, which
		// expects milliseconds: 90 seconds becomes 90000 ms.
		Date date = new Date(content.getDate()*1000);
		detailDate.setText(dateFormatter.format(date));
		builder.setView(dialogView);
		builder.setTitle(getString(R.string.detail));
		builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
               @Override
			public void onClick(DialogInterface dialog, int id) {
            	  // do nothing 
               }
           });      
		builder.create().show();
	}
	
	/**
	 * Stops the refresh spinner and offers a retry. Both retry and a later tap on the connection
	 * lost view reload folderId, or the stored current folder when folderId is null.
	 */
	public void displayErrorNetwork(final String folderId) {
		swipeLayout.setRefreshing(false);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.network_error)
			.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
               @Override
			public void onClick(DialogInterface dialog, int id) {
            	   if (folderId != null) {					
						getContentByFolderId(folderId);
					} else {
						getContentByFolderId(commonValues.get(Configuration.CURRENT_FOLDER_ID));
					}
               }
           })
           .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
               @Override
			public void onClick(DialogInterface dialog, int id) {
            	   // display empty view 
           		   TextView lost = (TextView) activity.findViewById(R.id.connexionlost);
           		   lost.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (folderId != null) {					
							getContentByFolderId(folderId);
						} else {
							getContentByFolderId(commonValues.get(Configuration.CURRENT_FOLDER_ID));
						}
					}
				});
           	   // The connection lost view replaces the normal empty view until updateListView sets
           	   // emptyView back.
           	   listContent.setEmptyView(lost);
               }
           });     
		builder.create().show();
	}
	
	/**
	 * Collects the music files of the current list in list order and points currentMusicIndex at
	 * the start track: with [song a, document, song b, song c] and start song b, the playlist is
	 * [a, b, c] and the index is 1. If start is null or absent, the index keeps its previous value
	 * unless shuffle resets it to 0.
	 */
	private void prepareMusicPlaylist(FileContent start, Boolean shuffle) {
		playlistMusic.clear();
		for (AbstractContent content : contents) {
			if (content instanceof FileContent && ((FileContent) content).getIsMusic()) {
    			playlistMusic.add((FileContent) content);
    			if (start!=null && content.getId().equals(start.getId())) {
    				currentMusicIndex = playlistMusic.size()-1;
    			}
			}
		}
    	if (shuffle) {
    		currentMusicIndex = 0;
    		Collections.shuffle(playlistMusic);
    	}
	}
	
	/**
	 * Starts the proxy on first use, asks for permanent music focus and, once granted, streams the
	 * current playlist entry through the proxy and posts a now-playing notification. A refused
	 * focus hides the controls, and any exception is only logged.
	 */
	private void startMusicPlayer() {
		try {
    		if (localProxy == null) {
    			localProxy = new MediaStreamProxy(context);
    			localProxy.init();
    			localProxy.start();
    		}
    		// Request audio focus for playback
    		int result = audioManager.requestAudioFocus(audioManagerChangeListener,
    		                             // Use the music stream.
    		                             AudioManager.STREAM_MUSIC,
    		                             // Request permanent focus.
    		                             AudioManager.AUDIOFOCUS_GAIN);
    		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
    			FileContent toPlay = playlistMusic.get(currentMusicIndex);
    			Map<String, String> headers = new HashMap<String, String>();
    			// Headers tell the proxy what to fetch and how to cache it: file id 42 at version
    			// 3 gives TO_CACHE "42_3" and a remote address ending in "?file_id=42".
    			headers.put("TO_CACHE", toPlay.getId()+"_"+toPlay.getCurrentVersion());
    			headers.put("REMOTE_ADDR", context.getUrl() + Configuration.FILES_GET + "?file_id=" + toPlay.getId());
    			// The player only ever sees the loopback address; the real server address travels
    			// in the headers.
    			String url = "http://127.0.0.1:" + localProxy.getPort();
    			// Stop and reset clear the previous track before setDataSource; stop can throw on
    			// a player that has not started, so that case is only logged.
    			try {
    				musicPlayer.stop();
    				musicPlayer.reset();
    			} catch (Exception e) {
    				log.error("[startMusicPlayer] stopping music, exception is "+e.toString());
    			}
    	        log.debug("[startMusicPlayer] Media url is " + url);
	            musicPlayer.setDataSource(activity.getApplicationContext(), Uri.parse(url), headers);
				// Playback starts only once preparation ends; the seek bar maximum is set to the
				// duration in milliseconds, the same unit getCurrentPosition reports, and the
				// update loop starts.
				musicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
		        		SeekBar bar = (SeekBar) activity.findViewById(R.id.SeekBarMusic);
			    		bar.setMax(mp.getDuration());
			    		seekUpdation();
					}
				});
				// Returning true marks the error as handled, so the player does not go on to call
				// the completion listener, which would start the next track.
				musicPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what,int extra) {
						log.error("[startMusicPlayer] Error on mediaplayer, what:" + what + ",extra:" + extra);
						if (!musicStopRequested) {
							Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
						}
						musicPlayer.stop();
						musicPlayer.reset();
						hideMusicButtons();
						return true;
					}
				});
				// Cleared for each new track; seeking stays blocked until this track reports full
				// buffering.
				userCanSeek = false;
				musicPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
					@Override
					public void onBufferingUpdate(MediaPlayer mp, int percent) {
						if (percent == 100) {
							userCanSeek = true;
						} 
					}
				});
				// At the end of a track the player is reset and nextMusicItem wraps to the first
				// track after the last, so the playlist loops.
				musicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						musicPlayer.reset();
		        		nextMusicItem();
		        	}
				});
				
    			// Preparation runs without blocking; the onPrepared listener above starts playback
    			// when it finishes.
    			musicPlayer.prepareAsync();
	    		// display notification while playing music
    			NotificationManager mNotifyManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(activity.getApplicationContext());
    			mBuilder.setContentTitle(getString(R.string.app_name) + " - " + getString(R.string.playing))
    			    .setContentText(toPlay.getName())
    			    .setSmallIcon(android.R.drawable.ic_media_play);
    			Intent notificationIntent = new Intent(activity.getApplicationContext(), CloudActivity.class);
    		    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    			// The notification id is also the request code; the intent flags bring back the
    			// running CloudActivity instead of stacking a new one.
    			PendingIntent contentIntent = PendingIntent.getActivity(activity.getApplicationContext(), musicNotificationId, notificationIntent, 0);
    			mBuilder.setContentIntent(contentIntent);
    			// Each new track posts under the same id, so the notification is replaced rather
    			// than added.
    			mNotifyManager.notify(musicNotificationId, mBuilder.build());
    		} else{
    			hideMusicButtons();
    		}
    	} catch (Exception e) {
    		log.debug("[startMusicPlayer] REQUEST HAS BEEN Stopped "+e.toString());
    	}
	}
	
	/**
	 * Copies the player position to the seek bar unless the user is dragging, then schedules
	 * seekUpdater again one second later to keep the loop running.
	 */
	private void seekUpdation() {
		if (!doNotUpdateSeekBar) {
            SeekBar seekBar = (SeekBar)activity.findViewById(R.id.SeekBarMusic);
            seekBar.setProgress(musicPlayer.getCurrentPosition());
        }
        // Run this again after 1 second
        seekHandler.postDelayed(seekUpdater, 1000);
    }
	
	/**
	 * Shows the music block and wires its buttons: stop, pause/resume toggling its own icon, the
	 * seek bar, and previous/next only when the playlist holds more than one track.
	 */
	private void displayMusicButtons() {
		musicStopRequested = false;
		LinearLayout btNav = (LinearLayout) activity.findViewById(R.id.blockMusic);
        btNav.setVisibility(LinearLayout.VISIBLE);
        // stop music
        final ImageButton musicButton = (ImageButton) activity.findViewById(R.id.btMusicStop);
        musicButton.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View arg0) {
        		// The stop flag is set before the player is stopped, so an error raised by the
        		// stop itself does not show the network toast.
        		hideMusicButtons();
        		musicStopRequested = true;
        		audioManager.abandonAudioFocus(audioManagerChangeListener);
        		musicPlayer.stop();
				musicPlayer.reset();
        	}
        });
        // pause / resume 
        final ImageButton musicpauseButton = (ImageButton) activity.findViewById(R.id.btMusicPause);
        musicpauseButton.setImageResource(android.R.drawable.ic_media_pause);
        musicpauseButton.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View arg0) {
        		if (musicPlayer.isPlaying()) {
        			musicPlayer.pause();
        			musicpauseButton.setImageResource(android.R.drawable.ic_media_play);
        		} else {
        			musicPlayer.start();
        			musicpauseButton.setImageResource(android.R.drawable.ic_media_pause);
        		}
        	}
        });
        // Seek bar
        SeekBar seekBar = (SeekBar)activity.findViewById(R.id.SeekBarMusic);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	 // progressFinal follows every progress change; initialProgress is where the thumb was
        	 // when the drag began.
        	 int progressFinal = -1;
        	 int initialProgress = 0;
 	         @Override
			public void onStopTrackingTouch(SeekBar seekBar) {
 	        	// A drag is applied only while playing and fully buffered; otherwise the thumb
 	        	// goes back to where the drag started.
 	        	if (musicPlayer.isPlaying() && userCanSeek) {
 	        		musicPlayer.seekTo(progressFinal);
 	        	} else {
 	        		seekBar.setProgress(initialProgress);
 	        	}
 	        	// Clearing the flag lets the one-second update loop move the bar again.
 	        	doNotUpdateSeekBar = false;
 	         }
 	         @Override
			public void onStartTrackingTouch(SeekBar seekBar) {
 	        	doNotUpdateSeekBar = true;
 	        	initialProgress = seekBar.getProgress();
 	         }
 	         @Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
 	        	 progressFinal = progress;
 	         }
        }); 
        
        if (playlistMusic.size() > 1) { 
        	// previous
            final ImageButton btPrev = (ImageButton) activity.findViewById(R.id.btMusicPrevious);
            btPrev.setOnClickListener(new View.OnClickListener() {
            	@Override
				public void onClick(View arg0) {
            		previousMusicItem();
            	}
            });
			// next 
            final ImageButton btNext = (ImageButton) activity.findViewById(R.id.btMusicNext);
            btNext.setOnClickListener(new View.OnClickListener() {
            	@Override
				public void onClick(View arg0) {
            		nextMusicItem();
            	}
            });
        }
	}
	
	/**
	 * Hides the controls and cancels the now-playing notification; the player itself is left as it
	 * is, so callers stop or reset it themselves.
	 */
	private void hideMusicButtons() { 
		LinearLayout btNav = (LinearLayout) activity.findViewById(R.id.blockMusic);
        btNav.setVisibility(LinearLayout.GONE);
		NotificationManager mNotifyManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyManager.cancel(musicNotificationId);
	}
	
	/**
	 * Cancels only the notification, leaving the controls and the player untouched.
	 */
	public void removeMusicNotification() {
		NotificationManager mNotifyManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyManager.cancel(musicNotificationId);	
	}
	
	/**
	 * Steps back one track, wrapping from the first to the last: index 0 in a three-track playlist
	 * becomes 2.
	 */
	private void previousMusicItem() {
		if (currentMusicIndex == 0) { 
    		currentMusicIndex = playlistMusic.size()-1; 
    	} else { 
    		currentMusicIndex--;
    	}
    	startMusicPlayer();
	}
	
	/**
	 * Steps forward one track, wrapping from the last to the first: index 2 in a three-track
	 * playlist becomes 0.
	 */
	private void nextMusicItem() {
		if (currentMusicIndex == playlistMusic.size()-1) { 
    		currentMusicIndex = 0; 
    	} else {
    		currentMusicIndex++;
    	}
    	startMusicPlayer();
	}
	
	/**
	 * Plays every music file of the current list in shuffled order from the first shuffled entry,
	 * or shows a toast when there is none.
	 */
	public void playRandomMusic() {
		prepareMusicPlaylist(null, true);
    	if (playlistMusic.size() == 0) {
    		Toast.makeText(getActivity(), R.string.no_music, Toast.LENGTH_SHORT).show();
    	} else { 
    		displayMusicButtons();
    		startMusicPlayer();
    	}
	}
	
	/**
	 * Plays the current list's music files in list order, starting at the tapped track.
	 */
	private void playCurrentMusic(FileContent item) {
		prepareMusicPlaylist(item, false);
    	if (playlistMusic.size() == 0) {
    		Toast.makeText(getActivity(), R.string.no_music, Toast.LENGTH_SHORT).show();
    	} else { 
    		displayMusicButtons();
    		startMusicPlayer();
    	}
	}
	
	/**
	 * Sets up the shared image loader with an unlimited disk cache in a thumbnails folder on
	 * external storage. File names are MD5 hashes of the image URI, and LIFO order serves the
	 * latest requests, which belong to the rows now on screen, first.
	 */
	private void initImageLoader(Context context) {
		// Create default options which will be used for every
		//  displayImage(...) call if no options will be passed to this method 
		HttpClient httpClient = HttpsClientFactory.getHttpClient();
		// configure cache
		String baseSdCard = Environment.getExternalStorageDirectory().toString();
		String cachedBase = baseSdCard + Configuration.SD_CARD_PATH_THUMBS;
        File file = new File(cachedBase);
        // mkdirs makes sure the cache folder exists; an existing folder is fine, and the result is
        // not checked.
        file.mkdirs();
	
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCache(new UnlimitedDiscCache(file))
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.imageDownloader(new GalleryImageDownloader(context, httpClient))
				.writeDebugLogs() // Remove for releaseApp
				.build();
		imageLoader.init(config);
		
		// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving thumbnail memory; the
		// auth token rides along as the downloader extra so the custom downloader can add it to
		// its request.
		loaderOptions = new DisplayImageOptions.Builder()
				.showImageOnFail(android.R.drawable.alert_light_frame)
				.resetViewBeforeLoading(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300))
				.extraForDownloader(this.context.getAuthToken()) // for header for download 
				.build();
	}
	
	/**
	 * Asks the server for a preview as wide as the file icon and, once loaded, stores the bitmap
	 * on the item and refreshes the list: an icon 96 px wide gives "?size=96&file_id=…".
	 */
	private void loadImageThumbnail(final FileContent item) {
		// retrieve a preview of an image 
		if (bitmapWidth==-1) {
			// Measured only once, because bitmapWidth keeps the value after the first call.
			BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.file); 
			bitmapWidth = drawable.getBitmap().getWidth();
		}
		String uri = context.getUrl() + Configuration.FILES_GET_PREVIEW + "?size="+bitmapWidth+"&file_id="+item.getId();
		// loadImage is not bound to a view; the listener places the bitmap on the model, and the
		// adapter draws it on its next refresh.
		imageLoader.loadImage(uri, loaderOptions, new SimpleImageLoadingListener(){
			    @Override
			    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			    	item.setPicture(loadedImage);
			    	wAdapter.getAdapter().notifyDataSetChanged();
			    }
			});
	}
	
	/**
	 * The action array differs when a file has a preview: "download preview" sits at index 1 and
	 * pushes the later actions down one place, so which = 2 means rename with a preview but delete
	 * without one.
	 */
	private void handlerLongClickFile(int which, final FileContent file) { 
   		 if (file.getHasPreview()) {
   			if (which == 0) {
    			 // Download current file 
    			 downloadFile(file);
    		 } else if (which == 1) {
    			 // Download preview 
    			 downloadFilePreview(file);
    		 } else if (which == 2) {
    			 // rename
    			 displayRename(file);
    		 } else if (which == 3) { 
    			 // delete
    			 displayDelete(file);
    		 } else if (which == 4) {
    			 // detail
    			 displayDetail(file);
    		 } else if (which == 5) { 
    			 // share 
    			 displayAddShare(file);
    		 } else if (which == 6) {
    			 // display shares
    			 displayShare(file);
    		 }
   		 } else { 
   			if (which == 0) {
   				// Download current file 
   				downloadFile(file);
   			} else if (which == 1) {
   				// rename
   				displayRename(file);
   			} else if (which == 2) { 
   				// delete
   				displayDelete(file);
   			} else if (which == 3) {
   				// detail
   				displayDetail(file);
   			} else if (which == 4) {
   				// share 
   				displayAddShare(file);
   			} else if (which == 5) {
   				// display shares
   				displayShare(file);
   			}
   		 }
	}
	
	/**
	 * Runs on the thread pool executor, so several downloads can proceed at once; the task gets
	 * id, name and current version.
	 */
	private void downloadFile(final FileContent item) {
		Toast.makeText(getActivity(), getString(R.string.download_of) + " " + item.getName(), Toast.LENGTH_SHORT).show();
		(new FileDownloadTask(getActivity(), context, commonValues)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{item.getId(), item.getName(), item.getCurrentVersion()});
	}
	
	/**
	 * Also runs on the thread pool executor; the preview task gets only the id and the name.
	 */
	private void downloadFilePreview(final FileContent item) {
		Toast.makeText(getActivity(), getString(R.string.preview_of) + " " + item.getName(), Toast.LENGTH_SHORT).show();
		(new FilePreviewDownloadTask(getActivity(), context, commonValues)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{item.getId(), item.getName()});
	}
	
	/**
	 * Folder action indexes: open, rename, delete, detail, share, list shares.
	 */
	private void handlerLongClickFolder(int which, final FolderContent folder) { 
		 if (which == 0) {
			 // Open current folder 
			 openFolder(folder.getId());
		 } else if (which == 1) {
			 // rename
			 displayRename(folder);
		 } else if (which == 2) { 
			 // delete
			 displayDelete(folder);
		 } else if (which == 3) {
			 // detail
			 displayDetail(folder);
		 } else if (which == 4) {
			// share folder 
			displayAddShare(folder);
		 } else if (which == 5) { 
			 // display shares
			 displayShare(folder);
		 }
	}
	
	/**
	 * Sorts the shared list in place with the user's chosen sort, except while a search is open,
	 * so search results keep the order they arrived in.
	 */
	private void sortContent() {
		// only sort on current folder - not on searched files 
		if (!isUserSearching()) {
			int sort = context.getSort();
	    	ContentComparator comp = new ContentComparator(sort);
	    	Collections.sort(contents, comp);
		}
    }
	
	private boolean isUserSearching() { 
		// True only when the search flag is present and equal to "1".
		return (commonValues.containsKey(Configuration.SEARCH_VIEW_EXPANDED) && "1".equals(commonValues.get(Configuration.SEARCH_VIEW_EXPANDED)));
	}
	
	/**
	 * Brings the screen up to date with the contents list: sorts it, hides the connection lost
	 * view, restores the normal empty view, refreshes the adapter, optionally scrolls to the top,
	 * stops the spinner and shows storage usage.
	 */
	public void updateListView(Boolean scrollListToTop) {
		sortContent();
		activity.findViewById(R.id.connexionlost).setVisibility(View.GONE);
		listContent.setEmptyView(activity.findViewById(R.id.emptyView));
		wAdapter.getAdapter().notifyDataSetChanged();
		if (scrollListToTop) { 
			listContent.setSelection(0);
		}
		// preload preview of image for current views 
		listContent.post(new Runnable() {
		    @Override
		    public void run() {
		        // The bound is inclusive here because getLastVisiblePosition returns the last
		        // shown row itself.
		        for (int i=listContent.getFirstVisiblePosition(); i<=listContent.getLastVisiblePosition(); i++) {
    				AbstractContent item = (AbstractContent) wAdapter.getAdapter().getItem(i);
    				if (item instanceof FileContent && ((FileContent) item).getIsPicture()) {
    					loadImageThumbnail((FileContent) item);
    				}
    		    }
		    }
		});
		// stop refreshing when ended 
		swipeLayout.setRefreshing(false);
		// update space used
		textViewUsage.setText(getText(R.string.usage)+ " " +context.getTotalSpaceUsed());
	}

	/**
	 * Shows the spinner and starts a sync of the folder on the thread pool, reusing any cached
	 * document for it and scrolling to the top when done.
	 */
	public void getContentByFolderId(String folderId) {
		swipeLayout.setRefreshing(true);
		SyncTask task = new SyncTask(this, context, contents, dataCache, folderId);
		// put scroll list to top when first call 
		task.activateScrollListToTop();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
	}
			
	/**
	 * Evicts the current folder's cached document first so the sync cannot reuse it; scroll to top
	 * is not turned on, so a refresh keeps the list position.
	 */
	public void refreshCurrentFolder() {
		swipeLayout.setRefreshing(true);
		dataCache.remove(commonValues.get(Configuration.CURRENT_FOLDER_ID));
		SyncTask task = new SyncTask(this, context, contents, dataCache, commonValues.get(Configuration.CURRENT_FOLDER_ID));
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});			
	}
	
	@Override
	public void onRefresh() {
		if (isUserSearching()) {
			// refresh not possible when searching 
			swipeLayout.setRefreshing(false);
		} else { 
			refreshCurrentFolder();
		}
	}
	
	/**
	 * Pushes the folder being left onto treeNavigation before changing CURRENT_FOLDER_ID, so the
	 * history keeps the order of visits, and evicts the target's cache entry so opening a folder
	 * always fetches it again.
	 */
	private void openFolder(String folderId) {
		treeNavigation.add(commonValues.get(Configuration.CURRENT_FOLDER_ID));
		commonValues.put(Configuration.CURRENT_FOLDER_ID, folderId);
		dataCache.remove(folderId);
		getContentByFolderId(folderId);
	}
}
