/*
 * Lets the user pick a feedback topic from a fixed list of six localized strings and returns the
 * pick to the caller under "TopicName". The result intent is the activity's own launch intent, set
 * with RESULT_OK at creation. Because the activity keeps that same intent object as its result,
 * extras added to it later are still in the result when the activity finishes. Back returns
 * "BACK_PRESS" instead of a topic.
 */
package net.welnebex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;

import net.welnebex.android.Utils;
import net.welnebex.android.ui.out_smart_flu.R;

public class FeedBackTopic extends WelneBexActivity {

	Intent finishActIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_topic);

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle(getResources().getString(R.string.topics));

		finishActIntent = getIntent();
		setResult(Activity.RESULT_OK, finishActIntent);

		ListView mTopicList = (ListView) findViewById(R.id.topic_listview);

		// List order defines the row positions, and the click listener maps a position back to its
		// string. For example, position 2 yields the bug_report text.
		final ArrayList<String> topics = new ArrayList<String>();
		topics.add(getResources().getString(R.string.question));
		topics.add(getResources().getString(R.string.request));
		topics.add(getResources().getString(R.string.bug_report));
		topics.add(getResources().getString(R.string.media));
		topics.add(getResources().getString(R.string.suggestions));
		topics.add(getResources().getString(R.string.other));

		mTopicList.setAdapter(new TopicListAdapter(topics));

		mTopicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				finishActIntent.putExtra("TopicName", topics.get(position));
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The marker is added before super.onBackPressed finishes the activity, so it is in the
		// result that gets delivered. The following finish() repeats that.
		finishActIntent.putExtra("TopicName", "BACK_PRESS");
		super.onBackPressed();
		finish();
	}

	private class TopicListAdapter extends BaseAdapter {

		ArrayList<String> topics;

		public TopicListAdapter(ArrayList<String> topics) {
			this.topics = topics;
		}

		@Override
		public int getCount() {
			return topics.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {

			ViewHolder holder = null;

			// Inflates a row and sets its typeface only when no row is recycled. A recycled row
			// reuses the holder kept in its tag and only gets new text.
			if (convertView == null) {

				convertView = getLayoutInflater().inflate(R.layout.topic_row,
						null);
				holder = new ViewHolder();

				holder.topictext = (TextView) convertView
						.findViewById(R.id.topic_text);
				holder.topictext.setTypeface(Utils.setTypeface(FeedBackTopic.this));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.topictext.setText(topics.get(index));

			return convertView;
		}

		class ViewHolder {
			TextView topictext;
		}
	}
}
