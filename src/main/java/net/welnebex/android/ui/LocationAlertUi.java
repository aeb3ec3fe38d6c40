/*
 * Displays a location alert's latitude, longitude and entering flag, all read from the launching
 * intent's extras.
 */
package net.welnebex.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import net.welnebex.android.ui.out_smart_flu.R;

public class LocationAlertUi extends WelneBexActivity
{
	public static final String EXTRA_LAT_KEY = "LOCATIONALERT_EXTRA_LAT";
	public static final String EXTRA_LONG_KEY = "LOCATIONALERT_EXTRA_LONG";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_alert);

		TextView txtLatLang = (TextView)findViewById(R.id.txtLatLang);
		TextView txtIsEntering = (TextView)findViewById(R.id.txtIsEntering);

		Intent intent = getIntent();

		// A missing coordinate defaults to 0 and shows as "Lat=0.000000".
		double lat =  intent.getDoubleExtra(EXTRA_LAT_KEY, 0);
		double lang = intent.getDoubleExtra(EXTRA_LONG_KEY, 0);

		txtLatLang.setText(String.format("Lat=%f, Lang=%f", lat,lang));

		// This key is a literal rather than one of the public constants, so senders must use
		// "entering"; when it is absent the flag shows false.
		boolean isEntering = intent.getBooleanExtra("entering",false);
		txtIsEntering.setText(String.format("Is Entering = %s", isEntering));
	}
}
