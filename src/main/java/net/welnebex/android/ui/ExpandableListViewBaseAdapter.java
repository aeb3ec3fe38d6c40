package net.welnebex.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.ImageCache;

/**
 * Expandable counterpart of ListViewBaseAdapter: groups and children are read only from the
 * items set with setItems (one list per group), never from the SimpleExpandableListAdapter data,
 * which callers pass as null. Subclasses must override getGroupView and getChildView.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ExpandableListViewBaseAdapter<T> extends SimpleExpandableListAdapter implements
		ImageCache.ImageDownloadCompletedListener
{
	protected LayoutInflater	inflater;
	private List<List<T>>		items;

	private ImageCache	imageCache;

	public static class GroupViewHolder
	{
		public TextView text;
	}

	public static class ChildViewHolder
	{
		public TextView text;
		public TextView text2;
		public TextView textTimeStamp;
		public ImageView imageView;
	}

	public ExpandableListViewBaseAdapter(Context context, List groupData, int groupLayout,
			String[] groupFrom, int[] groupTo, List childData, int childLayout,
			String[] childFrom, int[] childTo)
	{
		super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout,
				childFrom, childTo);
		inflater = LayoutInflater.from(context);

		imageCache = new ImageCache(this);
	}

	@Override
	public void imageDownloaded(String url, List<Long> indexes, Bitmap image)
	{
		// Any finished download refreshes the whole list.
		this.notifyDataSetChanged();
	}

	public void setItems(List<List<T>> items)
	{
		// Stored as given, without copying and without notifying.
		this.items = items;
	}

	public List<List<T>> getItems()
	{
		// A copy of the outer list; null when items were never set.
		return items != null ? new ArrayList<List<T>>(items) : null;
	}

	public T getItem(int groupPosition, int childPosition)
	{
		return items.get(groupPosition).get(childPosition);
	}

	@Override
	public int getGroupCount()
	{
		return items != null ? items.size() : 0;
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		List<T> group = items != null ? items.get(groupPosition) : null;
		return group != null ? group.size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return items.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return getItem(groupPosition, childPosition);
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	public void cleanupImageCache()
	{
		if(imageCache != null)
		{
			imageCache.cancelDownloads();
			imageCache = null;
		}
	}
}
