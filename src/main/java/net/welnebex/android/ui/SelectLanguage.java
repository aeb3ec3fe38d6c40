/*
 * Lets the user pick one default language from UserLanguage.getLanguages(), with the current one
 * preselected, and submits the choice through SubmitDefaultLanguage when Done is tapped. On
 * success the user record is updated and saved, the app language is switched, and the activity
 * finishes with RESULT_OK. On error the screen stays open for another try. A caller can pass
 * EXTRA_ALLOW_GOING_BACK as false to block the back key until a language has been saved.
 */
package net.welnebex.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import net.welnebex.android.Constants;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.model.ManageLanguages;
import net.welnebex.android.model.User;
import net.welnebex.android.model.UserLanguage;
import net.welnebex.android.service.SubmitDefaultLanguage;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.out_smart_flu.R;

public class SelectLanguage extends WelneBexActivity implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<UserLanguage> {

	public static final String EXTRA_ALLOW_GOING_BACK = "SelectLanguage_EXTRA_ALLOW_GOING_BACK";
	/**
	 * Replaced in onCreate by the Intent extra.
	 */
	private boolean allowGoingBack = true;

	private ListView listView;
	private LanguagesAdapter langAdapter;
	private SubmitDefaultLanguage langTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.select_language);
		Utils.printLog("DevLog", "Select language..... ", 'd');

		// When the extra is missing, going back stays allowed.
		allowGoingBack = getIntent().getBooleanExtra(EXTRA_ALLOW_GOING_BACK, true);

		ActionBar languageActionbar = (ActionBar) findViewById(R.id.selectLanguageActionbar);
		setHomeAction(languageActionbar);

		languageActionbar.addAction(new DoneAction("Done", R.drawable.btn_ok));
		
		languageActionbar.setTitle(getResources().getString(R.string.select_your_language));

		listView = (ListView) findViewById(R.id.languageListView);
		// At most one row can be checked, so done() finds no more than one checked position.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		langAdapter = new LanguagesAdapter(this, UserLanguage.getLanguages());
		listView.setAdapter(langAdapter);

		UserLanguage defaultLang = WelneBexApplication.UM.getCurrentUser().getDefaultLanguage();
		// With no saved default nothing is checked, and Done does nothing until the user picks a
		// row.
		if (defaultLang != null) {
			for (int i = 0; i < langAdapter.getCount(); i++) {
				// Matches on language id, so the saved language selects the list entry with the
				// same id; the loop stops at the first match.
				if (defaultLang.getLanguageId() == langAdapter.getItem(i).getLanguageId()) {
					listView.setItemChecked(i, true);
					listView.setSelection(i);
					break;
				}
			}
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		if (!allowGoingBack) {
			// While going back is blocked, pressing back only shows the toast and the screen stays
			// open.
			Toast.makeText(this, getString(R.string.msg_choose_def_lang), Toast.LENGTH_LONG).show();
		} else {
			super.onBackPressed();
		}
	}

	public void done() {

		SparseBooleanArray sparseArray = listView.getCheckedItemPositions();

		// Returns without submitting when no row is checked.
		if (sparseArray == null || sparseArray.size() <= 0)
			return;

		for (int i = 0; i < langAdapter.getCount(); i++) {

			// The first checked position is submitted and the loop stops.
			if (sparseArray.get(i) == true) {
				UserLanguage answer = langAdapter.getItem(i);
				langTask = new SubmitDefaultLanguage(this, this);
				langTask.setIsActive(true);
				langTask.execute(answer);
				break;
			}
		}
	}

	@Override
	public void asyncTaskCompleted(Object sender, UserLanguage result, boolean hadError) {
		if (!hadError) {
			setResult(RESULT_OK);

			User user = WelneBexApplication.UM.getCurrentUser();
			// Stores the language returned by the task, not the list entry that was picked.
			user.setDefaultLanguage(result);
			User.saveForContext(user, this);

			Constants.TAB_COUNT = 1;
			// The app language is switched using the id of the language just saved on the user.
			ManageLanguages.setLanguage(this, user.getDefaultLanguage().getLanguageId());
			finish();
		}
		// Cleared after both success and failure.
		langTask = null;
	}

	private class LanguagesAdapter extends ArrayAdapter<UserLanguage> {

		protected LanguagesAdapter(Context context, UserLanguage[] languages) {
			// Rows use the custom choice layout; their checked state comes from the ListView's
			// single-choice mode.
			super(context, R.layout.simple_list_item_multiple_choice_custom, languages);
		}

	}

	private class DoneAction extends WelneBexAction {

		public DoneAction(Object tag, int drawable) {
			super(tag, drawable);
		}

		@Override
		public void performAction(View view) {
			// The Done button in the action bar runs done().
			done();
		}
	}
}
