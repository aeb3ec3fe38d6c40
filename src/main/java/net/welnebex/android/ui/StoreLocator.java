/*
 * Lets the member pick a store from a scrolling wheel and open that store's web page. The stores
 * table holds label/URL pairs, and the inner LocatorAdapter shows the labels on the wheel in table
 * order. The next-arrow GoToLocator action reads the wheel's current index, gets that row from the
 * adapter and opens WebViewActivity with the row's URL and its label as the title.
 */
package net.welnebex.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import net.welnebex.ResourceFinder;
import net.welnebex.android.ui.out_smart_flu.R;

public class StoreLocator extends WelneBexActivity {

	private WheelView wheel;
	private LocatorAdapter wheelAdapter;
	/**
	 * Each row is {label, URL}: index 0 is shown on the wheel and used as the page title, index 1
	 * is loaded in the web view. The first row is a search across all locations.
	 */
	private String[][] stores = {
			{ "Search All Locations", "http://www.storefront.example/store_locator.php" },
			{ "Las Vegas", "http://www.storefront.example/stores/vegas/" },
			{ "Seal Beach", "http://www.storefront.example/stores/seal-beach/" },
			{ "Miami", "http://www.storefront.example/stores/miami/" },
			{ "New Jersey", "http://www.storefront.example/stores/new-jersey/" },
			{ "Atlanta", "http://www.storefront.example/stores/atlanta/" },
			{ "Camarillo", "http://www.storefront.example/stores/camarillo/" },
			{ "Huntington Station", "http://www.storefront.example/stores/huntington-station/" },
			{ "Wayne", "http://www.storefront.example/stores/wayne-nj/" },
			{ "Willow Grove", "http://www.storefront.example/stores/willowgrove/" },
			{ "Shanghai", "http://www.storefront.example/stores/shanghai" },
			{ "Moscow (Erevan Plaza)","http://www.storefront.example/stores/moscow/erevan-plaza/" },
			{ "Moscow (Metropolis)","http://www.storefront.example/stores/moscow/metropolis" },
			{ "Moscow (Atrium Mall)","http://www.storefront.example/stores/moscow/Atrium-Mall/" },
			{ "Hong Kong", "http://www.storefront.example/stores/hong-kong/" },
			{ "Johannesburg", "http://www.storefront.example/stores/johannesburg" },
			{ "Kyiv", "http://www.storefront.example/stores/kyiv" },
			{ "Taiwan (Taipei City)", "http://www.storefront.example/stores/taiwan2" },
			{ "Taiwan", "http://www.storefront.example/stores/taiwan" },
			{ "China (Wuhan)", "http://www.storefront.example/stores/wuhan" },
			{ "China (Beijing)", "http://www.storefront.example/stores/beijing" },
			{ "Singapore", "http://www.storefront.example/stores/singapore" } };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_locator);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle("Shop Locator");
		addShopButton(actionBar);
		// The next-arrow action captures the wheel and adapter fields, so they must be assigned
		// below before it is tapped.
		actionBar.addAction(new GoToLocator(this));
		setHomeAction(actionBar);

		wheel = (WheelView) findViewById(R.id.wheelView);
		wheelAdapter = new LocatorAdapter(this);
		wheel.setViewAdapter(wheelAdapter);

		TextView txtMsg = (TextView) findViewById(R.id.surveyQuestion);
		// The prompt text is found by resource name through ResourceFinder rather than by a fixed
		// R id.
		txtMsg.setText(ResourceFinder.getResourceId(this, R.string.class,
				"choose_the_closest_location"));
	}

	public class GoToLocator extends WelneBexAction {

		public GoToLocator(Object tag) {
			super(tag, R.drawable.next_arrow);
		}

		@Override
		public void performAction(View view) {
			// The wheel's count comes from stores.length, so the current index always names a row
			// of the table.
			int indx = wheel.getCurrentItem();
			String[] location = wheelAdapter.getItem(indx);
			Intent i = new Intent(StoreLocator.this, WebViewActivity.class);
			// The URL goes in as EXTRA_URL and the label as EXTRA_TITLE, so the web page shows the
			// store name as its title.
			i.putExtra(WebViewActivity.EXTRA_URL, location[1]);
			i.putExtra(WebViewActivity.EXTRA_TITLE, location[0]);
			StoreLocator.this.startActivity(i);

		}
	}

	/**
	 * An inner class so that it can read the stores table directly. Each wheel row uses the
	 * wheel_text_item layout.
	 */
	public class LocatorAdapter extends AbstractWheelTextAdapter {
		public LocatorAdapter(Context cntx) {
			super(cntx, R.layout.wheel_text_item, 0);
		}

		@Override
		public int getItemsCount() {
			// The number of wheel rows equals the number of table rows, and the wheel's range
			// follows from it.
			return stores.length;
		}

		public String[] getItem(int position) {
			return stores[position];
		}

		@Override
		protected CharSequence getItemText(int position) {
			// The wheel shows only the label column, never the URL.
			return getItem(position)[0];
		}

	}

}
