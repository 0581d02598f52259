/*
 * Turns a list of content items into list rows, each showing a name, an icon and a size line.
 * getView inflates the fragment_home_list_item layout only when no recycled row is offered. It
 * caches the three child views in a ViewHolder stored as the row's tag, so a reused row skips the
 * findViewById lookups. Files show their thumbnail bitmap when one exists, otherwise a shared or
 * plain file icon plus their size text. Folders show a shared or plain folder icon and an empty
 * size.
 */
package com.fenrotia.content;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrotia.R;
import com.fenrotia.content.model.AbstractContent;
import com.fenrotia.content.model.FileContent;
import com.fenrotia.content.model.FolderContent;

import java.util.List;

public class ContentAdapter extends BaseAdapter {

	LayoutInflater inflater;
	List<AbstractContent> listContent;
	
	public ContentAdapter (LayoutInflater li, List<AbstractContent> list) {
		inflater = li;
		this.listContent = list;
	}
	
	/**
	 * Reports empty when the list holds no items; unlike getCount, it reads the list directly, so
	 * the list must be non-null here.
	 */
	public boolean isEmpty () {
		return listContent.size()==0;
	}

    @Override
    public int getCount() {
        return listContent != null ? listContent.size() : 0;
    }


    @Override
    public Object getItem(int position) {
        return listContent.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an item's id changes whenever items before it are
        // added or removed.
        return position;
    }

    /**
     * Takes the extension from the URL and maps it through the platform MimeTypeMap; returns null
     * when there is no extension or the map does not know it.
     */
    public String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		
		// A null convertView means no row is available for recycling, so a new one is inflated and
		// its holder attached; otherwise the holder cached in the tag is reused.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.fragment_home_list_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.nameContent);
			holder.icon = (ImageView) convertView.findViewById(R.id.iconContent);
			holder.size = (TextView) convertView.findViewById(R.id.sizeContent);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		AbstractContent item = listContent.get(position);
		holder.name.setText(item.getName());
		
		// The thumbnail check comes first, so a shared file that has a picture shows the picture,
		// not the shared icon.
		if (item instanceof FileContent) {
			String lengthTxt = ((FileContent)item).getSizeText();
			if (((FileContent) item).getPicture() != null) {
                holder.icon.setImageBitmap(((FileContent) item).getPicture());
            } else if(item.getShares().size() > 0) {
				holder.icon.setImageResource(R.drawable.file_shared);
			} else {
				holder.icon.setImageResource(R.drawable.file);
			}
			holder.size.setText(lengthTxt);
		} else if (item instanceof FolderContent) {
			if (item.getShares().size() > 0) {
				holder.icon.setImageResource(R.drawable.folder_shared);
			} else {
				holder.icon.setImageResource(R.drawable.folder);
			}

			// The size is set to the empty string rather than left unchanged, because a recycled
			// row may still hold a file's size text.
			holder.size.setText("");
		}

		return convertView;
	}
	
	private class ViewHolder {
		TextView name;
		TextView size;
		ImageView icon;
	}

}
