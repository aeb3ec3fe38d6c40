/*
 * Base list adapter that keeps its own item list instead of ArrayAdapter's, and pairs it with an
 * ImageCache whose finished downloads trigger a full redraw. Subclasses supply getView, read
 * bitmaps with getImageForUrl and request missing ones with downloadImageForListItem. The owner
 * calls cleanupImageCache when done, after which image lookups return null.
 */
package net.welnebex.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import net.welnebex.android.ImageCache;

public class ListViewBaseAdapter<ItemType> extends ArrayAdapter<ItemType> implements
		ImageCache.ImageDownloadCompletedListener
{
	protected LayoutInflater	inflater;
	private List<ItemType>		items;


	private ImageCache	imageCache;

	public static class ViewHolder
	{
		public ImageView image;
		public ImageView image2;
		public TextView text;
		public TextView text2;
		public TextView text3;
		public TextView text4;
		public ProgressBar progressBar;
		public ToggleButton toggleButton;
	}

	public ListViewBaseAdapter(Context context)
	{
		// Resource id 0 is passed because rows are built by the subclasses' getView, never by
		// ArrayAdapter.
		super(context, 0);
		inflater = LayoutInflater.from(context);

		imageCache = new ImageCache(this);
	}

	@Override
	public void imageDownloaded(String url, List<Long> indexes, Bitmap image)
	{
		// The url, indexes and bitmap are not used here; the redraw lets each visible row find its
		// image through getImageForUrl.
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		// The count comes from items, not from ArrayAdapter's own list, so before setItems the
		// list shows zero rows.
		return items != null ? items.size() : 0;
	}

	public void setItems(List<ItemType> items)
	{
		// Stores the caller's list reference and issues no notifyDataSetChanged.
		this.items = items;
	}

	public List<ItemType> getItems()
	{
		// Returns a copy so callers can't alter the adapter's list, or null if no list was set.
		return items != null ? new ArrayList<ItemType>(items) : null;
	}



	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public ItemType getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// IDs are just positions, which is why hasStableIds reports false.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// This always throws, so every subclass has to override getView.
		Assert.assertEquals(false, true);
		return null;
	}

	public void cleanupImageCache()
	{
		if(imageCache != null)
		{
			imageCache.cancelDownloads();
			imageCache = null;
		}
	}

	/** Convenience methods for children */

	protected void downloadImageForListItem(String url, int index)
	{
		imageCache.startDownload(url, index);
	}

	protected Bitmap getImageForUrl(String url)
	{
		Bitmap image = null;
		if(imageCache != null)
		{
			image = imageCache.getImageForUrl(url);
		}

		return image;
	}
}
