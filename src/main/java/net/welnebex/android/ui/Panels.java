/*
 * Shows the user's communities on a screen with three tabs: the user's own panels, public panels,
 * and a private-community form that joins by invitation code. Each list tab is filled by its own
 * GetPanelsTask, whose result comes back through asyncTaskCompleted, is cached in myPanels or
 * publicPanels, and is shown only if that tab is still selected. performSelectionChanged is the
 * hub: creation, restore, tab clicks and refresh all pass through it, and it shows a cached list
 * or starts a fetch when the cache is null. Joining goes through a nested handler, and lifecycle
 * callbacks pause, resume or cancel the running tasks.
 */
package net.welnebex.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.markupartist.android.widget.ActionBar;
import com.supersonicads.sdk.android.SupersonicAdsPublisherAgent;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyViewNotifier;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.List;

import junit.framework.Assert;

import net.welnebex.android.ImageCacheGeneral;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Panel;
import net.welnebex.android.model.User;
import net.welnebex.android.service.GetPanelsTask;
import net.welnebex.android.service.JoinPanelTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.service.WelneBexAsyncTaskStatus;
import net.welnebex.android.ui.out_smart_flu.R;

//Class to show Panels View
public class Panels extends WelneBexActivity implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<Panel>> {

	
	//Constants
    protected static final int PUBLIC_PANEL_JOIN = 3;
    private static final String TAG = "Panels";
    /**
     * Bundle key under which the selected tab's ordinal is saved as a decimal string.
     */
    private static final String SELECTED_RADIO_BUTTON_INDEX_KEY = "SELECTED_PANEL_RADIO_BUTTON";

    /**
     * Ordinals are written to the saved state and compared on restore, so reordering these
     * constants changes which tab a saved state reopens.
     */
    private enum CommunityViewIndex {
        MyCommunities,
        PublicCommunities,
        PrivateCommunity
    }
    
    //UI Declarations
    private ListView mPanelListView;
    /**
     * The pull-to-refresh wrapper; mPanelListView is the plain ListView inside it and is the one
     * that gets the adapter.
     */
    private PullToRefreshListView mPullToRefreshListView;
    /**
     * Replaced by a new instance each time a list is shown; the previous one's image cache is
     * cleaned up first.
     */
    private PanelListViewAdapter adapter;

    //Layouts
    private LinearLayout listCommunityLinLayout;
    private LinearLayout privateCommunityUIContainer;
  
    /**
     * Starts on the user's own communities; onCreate may overwrite it from the saved state before
     * the first display.
     */
    private CommunityViewIndex selectedIndex = CommunityViewIndex.MyCommunities;    


    //Private Data
    private List<Panel> myPanels;
	/**
	 * Null in either list means not loaded yet or invalidated, and performSelectionChanged then
	 * starts a fetch instead of showing the list.
	 */
	private List<Panel> publicPanels;
	
	//Async Tasks
    private GetPanelsTask getPanelsTask;
    /**
     * Each task field is non-null from execute until its completion callback, and the refresh
     * methods check it to avoid starting a second fetch.
     */
    private GetPanelsTask getPublicPanelsTask;
    

    /**
     * Created once per activity; it keeps the join task and reports its result back to this
     * screen.
     */
    private final JoinPanelTaskCallbackHandler joinPanelHandler = new JoinPanelTaskCallbackHandler(this);
	
    private ActionBar actionBar;
    SupersonicAdsPublisherAgent mSupersonicAdsPublisherAgent = SupersonicAdsPublisherAgent.getInstance();
    
    //Google Analytics
    private String SCREEN_LABEL = "Communities";
   

     //Callback from Async Task
	@Override
	public void asyncTaskCompleted(Object sender, List<Panel> result,
			boolean hadError) {
        // Results are told apart by task identity, so a callback from a task that has already been
        // replaced or nulled matches neither branch.
        if (sender == getPanelsTask)
        {
        	// On error the cache stays null, because the refresh that started the task cleared it,
        	// so the next visit to the tab fetches again.
        	if (!hadError)
        	{
        		myPanels = result;
    	        // The list is cached even if the user switched tabs during the fetch, but it is
    	        // shown only if its tab is still the selected one.
    	        if (this.selectedIndex == CommunityViewIndex.MyCommunities)
    	        {
    	             setListViewAdapter(result);
    	        }
        	}     
            // Clearing the field lets refreshMyPanels start a new task instead of returning early.
            getPanelsTask = null;
            // Called on success and on error alike, so the pull-to-refresh indicator always stops.
            this.mPullToRefreshListView.onRefreshComplete();
        }
        else if (sender == getPublicPanelsTask)
        {
        	if (!hadError)
        	{
        		publicPanels = result;
    	        if (this.selectedIndex == CommunityViewIndex.PublicCommunities)
    	        {
    	             setListViewAdapter(result);
    	        }
        	}

            getPublicPanelsTask = null;
        	this.mPullToRefreshListView.onRefreshComplete();
        }
        // The list layout is made visible here only when showAdds returns 0.
        if(baseConnectore.showAdds() == 0)
        {
            listCommunityLinLayout.setVisibility(LinearLayout.VISIBLE);
        }
	}
	
	
	//Join a Panel with the entered invitation code
	public void onJoinButtonClicked(View view)
    {
		// The code is read from the private-community form's text field.
		EditText edit = (EditText)this.findViewById(R.id.rewardCodeEdit);
		String value = edit.getText().toString();
		// An empty or null code is rejected with a centered short toast and no request is made.
		if (Utils.stringIsNullOrEmpty(value))
		{
			Toast toast = Toast.makeText(Panels.this, this.getString(R.string.error_invalid_invitation_code), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		}
		else
		{
			// The handler ignores this call while an earlier join is still running.
			joinPanelHandler.joinPanel(value);
		}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.panels);

        privateCommunityUIContainer = (LinearLayout) findViewById(R.id.privateCommunityContainer);
        // Pulling the list refreshes both caches without a progress dialog and stamps the current
        // time on the refresh header.
        this.mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.panel_listview);
        this.mPullToRefreshListView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {

            @Override
            public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
               
            	// Formats the current time with abbreviated date and time for the last-updated
            	// label.
            	String label = DateUtils.formatDateTime(getApplicationContext(),System.currentTimeMillis(), 
            			DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                
            	refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
            	// Both caches are cleared, but only the selected list tab starts a fetch; the
            	// other tab reloads when next selected.
            	Panels.this.refreshPanels(false);
            }
        });
        // Scrolling is blocked during a refresh so the list cannot be used while its adapter is
        // about to be replaced.
        this.mPullToRefreshListView.setScrollingWhileRefreshingEnabled(false);
        mPanelListView = this.mPullToRefreshListView.getRefreshableView();
        mPanelListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listCommunityLinLayout=(LinearLayout)findViewById(R.id.list_layout);
        ((Button)findViewById(R.id.myCommunitiesButton)).setSelected(true);
	    ((Button)findViewById(R.id.publicCommunitiesButton)).setSelected(false);
	    ((Button)findViewById(R.id.myCommunitiesButton)).setTypeface(Utils.setTypeface(this));
	    ((Button)findViewById(R.id.publicCommunitiesButton)).setTypeface(Utils.setTypeface(this));
	    
	    try {
	    	 // A return of 1 shows the Supersonic button, 2 the Tapjoy button and 3 the ads
	    	 // layout; any other value shows none of them.
	    	 if(baseConnectore.showAdds() == 1)
		        {
		        	((Button)findViewById(R.id.supersonic_button)).setVisibility(Button.VISIBLE);
		        }
		        else if(baseConnectore.showAdds() ==  2)
		        {
		        	((Button)findViewById(R.id.tapjoy_button)).setVisibility(Button.VISIBLE);
		        }
		        else if(baseConnectore.showAdds() ==  3)
		        {
		        	((LinearLayout)findViewById(R.id.adds_layout)).setVisibility(LinearLayout.VISIBLE);
		        }
	    }
	    catch(Exception ex)
	    {
	    	  // An exception from the ad setup is only printed, so the screen still finishes
	    	  // creating.
	    	  ex.printStackTrace();
	    }
	   
    

/***********************************************Tapjoy*******************************************************/
      Hashtable<String, String> flags = new Hashtable<String, String>();
	   // The Tapjoy connection is requested with logging enabled and with the app id and secret
	   // key from baseConnectore.
	   flags.put("enable_logging", "true");
	   
	   // Connect with the Tapjoy server.
	   TapjoyConnect.requestTapjoyConnect(this.getApplicationContext(), baseConnectore.TapjoyAppId(), baseConnectore.TapjoySecretKey(),flags);
	   
	
	  // No earned-points notifier is registered, and the view notifier below has empty callbacks.
	  TapjoyConnect.getTapjoyConnectInstance().setEarnedPointsNotifier(null);

	   //Set up Tapjoy View Notifiers
	  TapjoyConnect.getTapjoyConnectInstance().setTapjoyViewNotifier(new TapjoyViewNotifier()
		{
		
			@Override
			public void viewDidClose(int viewType) {
			}

			@Override
			public void viewDidOpen(int viewType) {
			}

			@Override
			public void viewWillClose(int viewType) {
			}

			@Override
			public void viewWillOpen(int viewType) {
			}
		});
		/***********************************************Tapjoy*******************************************************/
	    
        actionBar = (ActionBar) findViewById(R.id.actionbar);
        actionBar.setHomeLogo(R.drawable.logo);
        actionBar.setTitle(R.string.community);
        // The invite button is added only when the app_suffix string resource equals
        // "out_smart_flu"; the shop and store-locator buttons are always added.
        if (this.getString(R.string.app_suffix).equals("out_smart_flu")) {
        	addInviteButton(actionBar);
        }
        addShopButton(actionBar);
        addStoreLocatorButton(actionBar);

        mPanelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped Panel comes from whichever adapter is current, so it belongs to the
                // tab being shown.
                Panel p = (Panel)adapterView.getAdapter().getItem(i);

                Intent intent = new Intent(view.getContext(), PanelDetail.class);
                // The Panel itself is not put in the Intent; the application stores it and returns
                // a key string that PanelDetail receives as the "panel" extra.
                String key = WelneBexApplication.setIntentParameter(p);
                intent.putExtra("panel", key);
                // Started for a result so that a successful join in the detail screen can refresh
                // the public list in onActivityResult.
                startActivityForResult(intent, PUBLIC_PANEL_JOIN);
            }
        });
        
    // Restores the tab saved by onSaveInstanceState, for example "1" maps to PublicCommunities,
    // and any number other than 0 or 1 maps to PrivateCommunity.
    if (savedInstanceState != null && savedInstanceState.containsKey(SELECTED_RADIO_BUTTON_INDEX_KEY)) {

        	String restoredValue = savedInstanceState.getString(SELECTED_RADIO_BUTTON_INDEX_KEY);
        	if (!Utils.stringIsNullOrEmpty(restoredValue)) {
        		int selIndex = Integer.valueOf(restoredValue);

        		if (CommunityViewIndex.MyCommunities.ordinal() == selIndex) {
        			selectedIndex = CommunityViewIndex.MyCommunities;
        		} else if (CommunityViewIndex.PublicCommunities.ordinal() == selIndex) {
        			selectedIndex = CommunityViewIndex.PublicCommunities;
        		} else {
        			selectedIndex = CommunityViewIndex.PrivateCommunity;
        		}
        	}
        }

        // Shows the cached list or starts the first fetch for the chosen tab, with a progress
        // indicator.
        performSelectionChanged(true);
        
        // Setting the screen name here means the app-view hit sent in onStart is reported under
        // "Communities".
        WelneBexApplication.getGaTracker().set(Fields.SCREEN_NAME, SCREEN_LABEL);
       
       }
    
    public void tapjoyOnclick(View v)
	{
		
		// Opens the Tapjoy offer wall using the connection requested in onCreate.
		TapjoyConnect.getTapjoyConnectInstance().showOffers();
	}
   
    public void supersonicOnclick(View v)
	{
	   User loggedInUser = WelneBexApplication.UM.getCurrentUser();
	   long appUserId = loggedInUser.getPanelMemberID();
  	   // The current user's panel member id is passed to Supersonic as the user id string, for
  	   // example 42 becomes "42".
  	   mSupersonicAdsPublisherAgent.showOfferWall(getApplicationContext(), baseConnectore.superSonicAppKey(), appUserId +"",null);
	}


    
    @Override
    protected void onStart() {
        super.onStart();

        // An app-view hit is sent on every start only when analytics is enabled.
        if(baseConnectore.isActivateGoogleAnalytics()){
           WelneBexApplication.getGaTracker().send(MapBuilder.createAppView().build());
        }
    }

    //Radio Button Click / Screen Changed
    public void onRadioButtonClicked(View view)
    {
        Utils.printLog(TAG, "onRadioButtonClicked", 'i');

        // The two list buttons toggle their selected state; any other view that calls this selects
        // the private tab and leaves both buttons as they were.
        if (view == findViewById(R.id.myCommunitiesButton))
        {
            ((Button) findViewById(R.id.myCommunitiesButton)).setSelected(true);
            ((Button) findViewById(R.id.publicCommunitiesButton)).setSelected(false);
            this.selectedIndex = CommunityViewIndex.MyCommunities;
        }
        else if (view == findViewById(R.id.publicCommunitiesButton))
        {
            ((Button) findViewById(R.id.myCommunitiesButton)).setSelected(false);
            ((Button) findViewById(R.id.publicCommunitiesButton)).setSelected(true);
            this.selectedIndex = CommunityViewIndex.PublicCommunities;
        }
        else
        {
        	this.selectedIndex = CommunityViewIndex.PrivateCommunity;
        }
        
        performSelectionChanged(true);
    }

    @Override
    protected void refresh() {

        // Only the current tab's cache is cleared; the private tab has no cached data.
        switch (this.selectedIndex) {
            case MyCommunities:
                myPanels = null;
                break;

            case PublicCommunities:
                publicPanels = null;
                break;

            case PrivateCommunity:
                break;

            default:
                // assertEquals(false, true) always fails, so reaching a missing enum case throws
                // at once.
                Assert.assertEquals(false, true);
        }
        // Marks the screen active before reloading, then shows or fetches the current tab with
        // progress.
        this.isActive = true;
        performSelectionChanged(true);
    }

    private void setupUI()
        {
          // The keyboard is hidden on every tab change so it does not stay open over the list.
          Utils.hideSoftKeyboard(findViewById(R.id.rewardCodeEdit));

          switch (this.selectedIndex) {

              case MyCommunities:
              case PublicCommunities:
                  // For the two list tabs the private container is hidden and the list shown again.
                  mPanelListView.setVisibility(View.VISIBLE);
                  privateCommunityUIContainer.setVisibility(View.GONE);
                  break;

              // The private tab hides the list and shows the invitation form instead.
              case PrivateCommunity:
                  mPanelListView.setVisibility(View.GONE);
                  privateCommunityUIContainer.setVisibility(View.VISIBLE);
                  break;

              default:
                  Assert.assertEquals(false, true);
          }
 }
    
    
    private void performSelectionChanged(boolean isShowProgress)
    {
        // Visibility is set before the data step so the right container is already showing when a
        // list or fetch result arrives.
        setupUI();

        switch (this.selectedIndex)
        {
            case MyCommunities:
                // A null cache starts a fetch; otherwise the cached list is shown at once with no
                // network call.
                if (myPanels == null)
                {
                	refreshMyPanels(isShowProgress);
                }
                else
                {
                    setListViewAdapter(myPanels);
                }

                break;

            case PublicCommunities:
                if (publicPanels == null)
                {
                	refreshPublicPanels(isShowProgress);
                }
                else
                {
                    setListViewAdapter(publicPanels);
                }

                break;

            // The private tab has nothing to load; its form is already visible from setupUI.
            case PrivateCommunity:
                break;

            default:
                Assert.assertEquals(false, true);
                break;
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Running fetches are cancelled and dropped so they do not report to a destroyed activity.
        if (getPanelsTask != null) {
        	getPanelsTask.cancelTask();
        	getPanelsTask = null;
        }

        if (getPublicPanelsTask != null) {
        	getPublicPanelsTask.cancelTask();
        	getPublicPanelsTask = null;
        }

        // The join task is cancelled, and the adapter's image cache is released after the tasks.
        joinPanelHandler.cancel();
        cleanupAdapter();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the tab is saved; the lists are reloaded after recreation because both caches start
        // null.
        savedInstanceState.putString(SELECTED_RADIO_BUTTON_INDEX_KEY, String.valueOf(this.selectedIndex.ordinal()));
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Only the task of the selected tab is resumed; the private tab resumes the join handler
        // instead.
        if (selectedIndex == CommunityViewIndex.MyCommunities) {
            if (getPanelsTask != null) {
                getPanelsTask.setIsActive(true);
            }
        } else if (selectedIndex == CommunityViewIndex.PublicCommunities) {
            if (getPublicPanelsTask != null) {
                getPublicPanelsTask.setIsActive(true);
            }
        } else {
            joinPanelHandler.setActive(true);
        }
        
       // When the indicator is enabled the home logo shows the user's app-metering setting, on or
       // off.
       if(baseConnectore.isShowAppMeteringIndicatore()) {
        	if (WelneBexApplication.UM.getCurrentUser().isAllowAppMetering()) {
        		actionBar.setHomeLogo(R.drawable.appmeter_on_button);
           	}
           	else {
           		actionBar.setHomeLogo(R.drawable.appmeter_off_button);
           	}
        }
        
    }

    //Pause Method
    @Override
    protected void onPause() {
        super.onPause();

        // Mirrors onResume: only the selected tab's task, or the join handler on the private tab,
        // is paused.
        if (selectedIndex == CommunityViewIndex.MyCommunities) {
            if (getPanelsTask != null) {
                getPanelsTask.setIsActive(false);
            }
        } else if (selectedIndex == CommunityViewIndex.PublicCommunities) {
            if (getPublicPanelsTask != null) {
                getPublicPanelsTask.setIsActive(false);
            }
        } else {
            joinPanelHandler.setActive(false);
        }
    }
    
    
    //On Activity Result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // refreshPublicPanels fetches only if the public tab is selected; otherwise it just clears
        // the cache so the tab reloads when selected.
        if (requestCode == PUBLIC_PANEL_JOIN && resultCode == RESULT_OK) {
            refreshPublicPanels(true);
        }

    }
    
    @Override public boolean onCreateOptionsMenu (Menu menu) {
    	// The refresh item has no id, so onOptionsItemSelected recognises it by its title.
    	menu.add(R.string.menu_refresh).setIcon(R.drawable.refreshbtn);
		return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getTitle().toString().equals(this.getString(R.string.menu_refresh))) {
        	// Clears both caches but fetches, with progress, only the list of the selected tab.
        	refreshPanels(true);
  		}
    	return super.onOptionsItemSelected(item);
    }
    
    
  
   

    // ***************************** Supporting Methods *****************************
    private void cleanupAdapter() {
        // Safe to call with no adapter; the field is nulled so the cleanup runs only once per
        // adapter.
        if (adapter != null) {
            adapter.cleanupImageCache();
            adapter = null;
        }
    }

    /**
     * Builds a fresh adapter each time; a null list gives an empty adapter rather than leaving the
     * old rows.
     */
    private void setListViewAdapter(List<Panel> items) {
        cleanupAdapter();
        // The old adapter is cleaned before the new one replaces it on the ListView.
        adapter = new PanelListViewAdapter(this);
        if (items != null) {
            adapter.setItems(items);
        }
        mPanelListView.setAdapter(adapter);
    }

    private void refreshPanels(boolean isShowProgress) {
        refreshMyPanels(isShowProgress);
        refreshPublicPanels(isShowProgress);
    }

    private void refreshMyPanels(boolean isShowProgress) {
        // The cache is cleared even when another tab is selected, so the next visit to this tab
        // fetches again.
        myPanels = null;

        if (selectedIndex == CommunityViewIndex.MyCommunities) {

            if (getPanelsTask != null) {
                // If a fetch is still loading it is kept and no new one starts; its result will
                // refill the cache.
                if (getPanelsTask.getTaskStatus() == WelneBexAsyncTaskStatus.StateLoading) {
                    return;
                } else {
                    // A task that is not loading is cancelled and dropped before a new one
                    // replaces it.
                    getPanelsTask.cancelTask();
                    getPanelsTask = null;
                }
            }

            // Created with false, where the public task is created with true; the screen is both
            // the context and the completion listener.
            getPanelsTask = new GetPanelsTask(Panels.this, this, false);
            getPanelsTask.setShowProgress(isShowProgress);
            // Whether the task is active follows the progress flag, so a pull refresh (false)
            // starts it inactive.
            getPanelsTask.setIsActive(isShowProgress);

            User loggedInUser = WelneBexApplication.UM.getCurrentUser();
            this.getPanelsTask.execute(loggedInUser);
        }
    }

    private void refreshPublicPanels(boolean isShowProgress) {
        // Same steps as refreshMyPanels, applied to the public list and its task.
        publicPanels = null;

        if (selectedIndex == CommunityViewIndex.PublicCommunities) {

            if (getPublicPanelsTask != null) {
                if (getPublicPanelsTask.getTaskStatus() == WelneBexAsyncTaskStatus.StateLoading) {
                    return;
                } else {
                    getPublicPanelsTask.cancelTask();
                    getPublicPanelsTask = null;
                }
            }

            // The true flag is what makes this task fetch the public list.
            getPublicPanelsTask = new GetPanelsTask(Panels.this, this, true);
            getPublicPanelsTask.setShowProgress(isShowProgress);
            getPublicPanelsTask.setIsActive(isShowProgress);

            User loggedInUser = WelneBexApplication.UM.getCurrentUser();
            this.getPublicPanelsTask.execute(loggedInUser);            
        }
    }

    //**************************** JoinPanelTaskCallbackHandler ************************************
    private static class JoinPanelTaskCallbackHandler implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<Void> {

        /**
         * Non-null only while a join is running; it blocks a second join until completion or
         * cancel.
         */
        private JoinPanelTask joinPanelAsyncTask;
        /**
         * The handler reaches the screen only through this WeakReference.
         */
        private final WeakReference<Panels> activity;

        public JoinPanelTaskCallbackHandler(Panels activity) {
            this.activity = new WeakReference<Panels>(activity);
        }

        public void joinPanel(String rewardCode) {
            if (joinPanelAsyncTask == null) {
                // The entered code and -1L are passed to the task, with the screen as its context
                // and this handler as its listener.
                joinPanelAsyncTask = new JoinPanelTask(activity.get(), this, rewardCode, -1L);
                joinPanelAsyncTask.setIsActive(true);
                User user = WelneBexApplication.UM.getCurrentUser();
                joinPanelAsyncTask.execute(user);
            }
        }

        /**
         * Pauses or resumes the running join task; does nothing when no join is running.
         */
        public void setActive(boolean active) {
            if (joinPanelAsyncTask != null) { 
                joinPanelAsyncTask.setIsActive(active);
            }
        }

        /**
         * Cancels and forgets the running join, so its later callback fails the identity check
         * below.
         */
        public void cancel() {
            if (joinPanelAsyncTask != null) {
                joinPanelAsyncTask.cancelTask();
                joinPanelAsyncTask = null;
            }
        }

        //Call back method on completion of task
        @Override
        public void asyncTaskCompleted(Object sender, Void result, boolean hadError) {
            // A callback from a task that was cancelled or already handled is ignored.
            if (sender.equals(joinPanelAsyncTask)) {
                joinPanelAsyncTask = null;

                // The keyboard is hidden whether or not the join succeeded.
                Utils.hideSoftKeyboard(activity.get().findViewById(R.id.joinPrivateButton));

                if (!hadError) {
                    Toast toast = Toast.makeText(activity.get(), R.string.success_joining_private_community, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    // Clears the own-communities cache so the joined community appears; it fetches
                    // at once only if that tab is selected.
                    activity.get().refreshMyPanels(true);
                }
            }
        }
    }

    //************************************* PanelListViewAdapter ******************************************//
    public static class PanelListViewAdapter extends ListViewBaseAdapter<Panel> {
        /**
         * Kept for resource lookups and the image cache in getView.
         */
        private final Context context;

        public PanelListViewAdapter(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Rows are inflated only when no recycled view is given; the holder saves the
            // findViewById lookups on reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.panel_list_item, null);

                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.panelHeader);
                holder.text2 = (TextView) convertView.findViewById(R.id.panelSubtitle);
                holder.image = (ImageView) convertView.findViewById(R.id.panelIcon);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Texts and image are set on every call because a recycled row still holds the
            // previous item's data.
            Panel panel = getItem(position);
            holder.text.setText(panel.getTitle());
            holder.text2.setText(panel.getSubtitle());
	    
            String imageUrl = panel.getListLogo();
            // The thumbnail size comes from integer resources, so it can differ by screen
            // configuration.
            int width = context.getResources().getInteger(R.integer.small_image_width);
            int height = context.getResources().getInteger(R.integer.small_image_height);
            // The image cache downloads the logo into this row's ImageView at the given width and
            // height.
            ImageCacheGeneral.getInstance(context).startDownload(imageUrl, holder.image, width, height);
            
            return convertView;
        }

    }
}
