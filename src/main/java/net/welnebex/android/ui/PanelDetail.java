/*
 * Shows one panel's title, subtitle, logo and links, and for public panels offers a join action.
 * onCreate takes the Panel from WelneBexApplication's parameter store by the intent's key, fills
 * the header, starts the logo download and binds the links to PanelLinksListAdapter, whose rows
 * open each link's URL in a viewer. Joining goes through JoinPanelTaskCallbackHandler, which runs
 * at most one JoinPanelTask at a time and on success returns RESULT_OK and closes the screen.
 * onPause writes the panel back under its key while the screen lives and removes it when
 * finishing, and onDestroy cancels downloads and the join task.
 */
package net.welnebex.android.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import java.lang.ref.WeakReference;
import java.util.List;

import net.welnebex.android.ImageCache;
import net.welnebex.android.ImageCacheGeneral;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Link;
import net.welnebex.android.model.Panel;
import net.welnebex.android.model.User;
import net.welnebex.android.service.JoinPanelTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.out_smart_flu.R;

/**
 * The panel is not carried in the intent. The "panel" extra is a key into WelneBexApplication's
 * intent parameters.
 */
public class PanelDetail extends WelneBexActivity implements
ImageCache.ImageDownloadCompletedListener
{
	/**
	 * Receives completions through imageDownloaded and is cancelled in cleanup.
	 */
	private ImageCache					imageCache;
	private PanelLinksListAdapter adapter;
	private ListView						listView;
	private Panel						panel;
	/**
	 * Created in onCreate before the panel lookup, so cleanup can cancel it even when no panel is
	 * found.
	 */
	private JoinPanelTaskCallbackHandler	joinPanelHandler;

	@Override
	public void imageDownloaded(String url, List<Long> indexes, Bitmap image)
	{
		// Any finished download goes into the detail icon; the url and indexes are not checked.
		ImageView iv = (ImageView) findViewById(R.id.detailIcon);
		iv.setImageBitmap(image);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        imageCache = new ImageCache(this);
        joinPanelHandler = new JoinPanelTaskCallbackHandler(this);
        
        //Get panel from intent params.
        String key = getIntent().getExtras().getString("panel");
        panel = (Panel) WelneBexApplication.getIntentParameter(key);
        
		setContentView(R.layout.panel_detail);
		
		// A null panel, for example from an unknown key, leaves only the bare layout: every field,
		// the list and the join action below are skipped.
		if(panel != null)
		{
			TextView header = (TextView) findViewById(R.id.detailHeader);
			header.setText(panel.getTitle());
			
			TextView subTitle = (TextView) findViewById(R.id.detailSubtitle);
			subTitle.setText(Html.fromHtml(panel.getSubtitle()));

			ImageView detailIcon = (ImageView) findViewById(R.id.detailIcon);
			// The size comes from integer resources, and ImageCacheGeneral loads the logo straight
			// into detailIcon.
			int width = getResources().getInteger(R.integer.panel_details_image_width);
			int height = getResources().getInteger(R.integer.panel_details_image_height);
			ImageCacheGeneral.getInstance(this).startDownload(panel.getPanelDetailsLogo(), detailIcon, width, height);

			listView = (ListView) findViewById(R.id.ListView01);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			ActionBar actionBar = (ActionBar)findViewById(R.id.actionbar);
			setHomeAction(actionBar);

			// Only public panels get a join button; the handler travels as the action's tag and is
			// read back with getTag().
			if (panel.getIsPublic())
			{
				actionBar.addAction(new WelneBexAction(joinPanelHandler, R.drawable.join)
				{
					@Override
					public void performAction(View view)
					{
						JoinPanelTaskCallbackHandler handler = (JoinPanelTaskCallbackHandler)getTag();
						handler.joinPanel();
					}
				});
			}
			
			// Links are bound before the click listener is set, and the listener reads items back
			// from whichever adapter the list holds.
			setListViewAdapter(panel.getLinks());

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView <?> parent, View view, int position, long id)
				{		        	
					Link link = (Link) (parent.getAdapter()).getItem(position);
					// Links with a null or empty URL do nothing on tap.
					if(!Utils.stringIsNullOrEmpty(link.getUrl()))
					{
			        	Uri uri = Uri.parse(link.getUrl());
			        	if(uri != null)
			        	{
			        		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			        		// When no installed app can show the URI, startActivity throws and a
			        		// short error toast appears instead of a crash.
			        		try
			        		{
			        			startActivity(intent);
			        		}
			        		catch (ActivityNotFoundException e)
			        		{
			        			Toast.makeText(parent.getContext(), 
			                    		parent.getContext().getString(R.string.error_failed_to_view_url), 
			                    		Toast.LENGTH_SHORT).show();
			        		}
			        	}
			        }
				}
			});
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		cleanup();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// While the screen is not finishing, the panel is written back under the same key so a
		// later onCreate with this intent finds it. When finishing, the entry is removed from the
		// store.
		String key = getIntent().getExtras().getString("panel");
		if(!Utils.stringIsNullOrEmpty(key))
		{
			if(!isFinishing())
			{
				WelneBexApplication.setIntentParameter(key, panel);
			}
			else
			{
				WelneBexApplication.removeIntentParameter(key);
			}
		}
		
	}
	
	private void cleanup()
	{
		// Stops this screen's downloads, then the adapter's cache, then any join task; each
		// reference is nulled so a second call does nothing.
		if(imageCache != null)
		{
			imageCache.cancelDownloads();
			imageCache = null;
		}
		
		cleanupAdapter();
		
		if(joinPanelHandler != null)
		{
			joinPanelHandler.cancel();
			joinPanelHandler = null;
		}
	}
	
	private void cleanupAdapter()
	{
		if(adapter != null)
		{
			adapter.cleanupImageCache();
			adapter = null;
		}
	}
	
	private void setListViewAdapter(List<Link> items)
	{
		// The old adapter's image downloads are cancelled before it is replaced.
		cleanupAdapter();
		
		adapter = new PanelLinksListAdapter(this);
		if (items != null)
			adapter.setItems(items);
		
		// The list is made visible only when it has links; otherwise it keeps the layout's
		// visibility.
		if(items != null && items.size() > 0)
		{
			listView.setVisibility(View.VISIBLE);
		}
		
		listView.setAdapter(adapter);
	}
	
	public static class PanelLinksListAdapter extends
	ListViewBaseAdapter<Link>
	{
		public PanelLinksListAdapter(Context context)
		{
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// Views are inflated once per row and their children cached in a ViewHolder tag, so
			// recycled rows skip findViewById.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.panel_list_item,
						null);

				holder = new ViewHolder();

				holder.text = (TextView) convertView
						.findViewById(R.id.panelHeader);

				holder.text2 = (TextView) convertView
						.findViewById(R.id.panelSubtitle);

				holder.image = (ImageView) convertView
						.findViewById(R.id.panelIcon);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			Link link = getItem(position);

			holder.text.setText(link.getTitle());
			holder.text2.setText(link.getSubtitle());

			String imageUrl = link.getImageURL();

			// A cached bitmap shows at once. Otherwise a download keyed by this position starts,
			// and the base adapter's redraw on completion brings the row back here to find it.
			Bitmap image = getImageForUrl(imageUrl);

			if (image != null)
			{
				holder.image.setImageBitmap(image);
			}
			else
			{
				// A reused row shows no image until this link's own image arrives.
				holder.image.setImageBitmap(null);
				downloadImageForListItem(imageUrl, position);
			}

			return convertView;
		}
	}
	
	private static class JoinPanelTaskCallbackHandler implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<Void>
	{
		/**
		 * Held weakly so a running task's handler does not keep a destroyed activity in memory.
		 */
		private WeakReference<PanelDetail>	activity;
		private JoinPanelTask				joinPanelAsyncTask;
		
		public JoinPanelTaskCallbackHandler(PanelDetail activity)
		{
			this.activity = new WeakReference<PanelDetail>(activity);
		}
		
		public void joinPanel()
		{
			// A second tap while a task is running is ignored.
			if (joinPanelAsyncTask == null)
			{
				// The panel id comes from the activity's panel, and the third argument is passed
				// as null.
				joinPanelAsyncTask = new JoinPanelTask(activity.get(), this, null, activity.get().panel.getId());
				setActive(true);
				
				User user = WelneBexApplication.UM.getCurrentUser();
				joinPanelAsyncTask.execute(user);
			}
		}
		
		private void setActive(boolean active)
		{
			if(joinPanelAsyncTask != null)
			{
				joinPanelAsyncTask.setIsActive(active);
			}
		}
		
		public void cancel()
		{
			// After cancel the field is null, so a late callback from the cancelled task fails the
			// sender check in asyncTaskCompleted.
			if (joinPanelAsyncTask != null)
			{
				joinPanelAsyncTask.cancelTask();
				joinPanelAsyncTask = null;
			}
		}
		
		@Override
		public void asyncTaskCompleted(Object sender, Void result, boolean hadError)
		{
			// Only the current task counts. On success the caller gets RESULT_OK and the screen
			// closes; on error the task's message shows and the screen stays.
			if (sender.equals(joinPanelAsyncTask))
			{
				// Clearing the field first lets a failed join be retried with another tap, since
				// joinPanel only starts a task when the field is null.
				joinPanelAsyncTask = null;
				
				if (!hadError)
				{
					Toast toast = Toast.makeText(activity.get(), R.string.success_joining_public_community, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
					
					activity.get().setResult(Activity.RESULT_OK);
					activity.get().finish();
				}
			}
		}
	}
}
