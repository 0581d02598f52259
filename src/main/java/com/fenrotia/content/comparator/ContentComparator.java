/*
 * Orders content items so that every folder sorts before every file, then orders items of the same
 * kind by a mode fixed at construction. Modes 0 and 1 use name ascending and descending. Modes 2
 * and 3 use date descending and ascending. Modes 4 and 5 use file size ascending and descending.
 * Any other mode returns 0 for same-kind pairs, so their order is left to the sort. Names go
 * through a Collator for the default locale.
 */
package com.fenrotia.content.comparator;

import com.fenrotia.content.model.AbstractContent;
import com.fenrotia.content.model.FileContent;
import com.fenrotia.content.model.FolderContent;

import java.text.Collator;
import java.util.Comparator;

public class ContentComparator implements Comparator<AbstractContent> {
	
	final Collator col = Collator.getInstance();
	
	private int type;
	
	public ContentComparator (int type) {
		this.type = type;
		// Primary strength ignores case and accents, so "apple", "Apple" and "Äpple" compare as 0
		// and keep their relative order.
		col.setStrength(Collator.PRIMARY);
	}

	@Override
	public int compare(AbstractContent lhs, AbstractContent rhs) {
		int res = 0;
		
		// Example: a folder against a file gives -1 in every mode, so the folder comes first even
		// when sorting Z-A or largest first.
		if (lhs instanceof FolderContent && rhs instanceof FileContent) {
			res = -1;
		} else if (rhs instanceof FolderContent && lhs instanceof FileContent) {
			res = 1;
		} else {
			switch (type) {
			case 0:
				res = compareAZ(lhs, rhs);
				break;
			case 1:
				res = compareZA(lhs, rhs);
				break;
			case 2:
				res = compareYO(lhs, rhs);
				break;
			case 3:
				res = compareOL(lhs, rhs);
				break;
			case 4:
				res = compareSB(lhs, rhs);
				break;
			case 5:
				res = compareBS(lhs, rhs);
				break;
			default:
				break;
			}
		}
		
		return res;
	}
	
	private int compareAZ (AbstractContent lhs, AbstractContent rhs) {
		return col.compare(lhs.getName(), rhs.getName());
	}
	private int compareZA (AbstractContent lhs, AbstractContent rhs) {
		return col.compare(rhs.getName(), lhs.getName());
	}
	
	private int compareYO (AbstractContent lhs, AbstractContent rhs) {
		return rhs.getDate().compareTo(lhs.getDate());
	}
	private int compareOL (AbstractContent lhs, AbstractContent rhs) {
		return lhs.getDate().compareTo(rhs.getDate());
	}
	
	/**
	 * Sizes are compared only between two files; any other pair falls back to name A-Z, so folders
	 * stay alphabetical in both size orders. A file listed without a size counts as empty.
	 */
	private int compareSB (AbstractContent lhs, AbstractContent rhs) {
		return (lhs instanceof FileContent && rhs instanceof FileContent) ?
				sizeOf(lhs).compareTo(sizeOf(rhs)) : compareAZ(lhs, rhs);
	}
	
	private int compareBS (AbstractContent lhs, AbstractContent rhs) {
		return (lhs instanceof FileContent && rhs instanceof FileContent) ?
				sizeOf(rhs).compareTo(sizeOf(lhs)) : compareAZ(lhs, rhs);
	}

	/**
	 * Callers confirm that both sides are FileContent before calling, because the cast throws
	 * ClassCastException for a folder.
	 */
	private Long sizeOf (AbstractContent file) {
		Long size = ((FileContent)file).getSize();
		return (size != null) ? size : 0L;
	}

}
