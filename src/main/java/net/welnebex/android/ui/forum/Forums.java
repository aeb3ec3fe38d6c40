/*
 * One activity class serves three levels, chosen by the extras it was started with: no extras
 * lists discussions, EXTRA_DISCUSSION lists that discussion's topics, and EXTRA_TOPIC shows one
 * topic with its comments. refresh picks the matching task from the topic and discussion fields.
 * Each kind of task has its own field and listener, and the activity itself handles topics. Every
 * listener checks the sender against its field, passes a good result to showItems and clears the
 * field. Loading and posting comments share commentsTask, so at most one of them runs at a time.
 */
package net.welnebex.android.ui.forum;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.model.ForumComment;
import net.welnebex.android.model.ForumDiscussion;
import net.welnebex.android.model.ForumTopic;
import net.welnebex.android.service.GetCommentsTask;
import net.welnebex.android.service.GetDiscussionsTask;
import net.welnebex.android.service.GetTopicsTask;
import net.welnebex.android.service.PostCommentTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.ListViewBaseAdapter;
import net.welnebex.android.ui.WelneBexActivity;
import net.welnebex.android.ui.out_smart_flu.R;

/**
 * Forums tab: the list of discussions. A tap opens this screen again for that discussion
 * (EXTRA_DISCUSSION), which lists its topics; a topic tap opens it for that topic (EXTRA_TOPIC),
 * which shows the topic's text and comments and lets the member add a comment.
 */
public class Forums extends WelneBexActivity implements
		WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<ForumTopic>>, AdapterView.OnItemClickListener {

	/**
	 * Both extras carry the model objects as Serializable values; onItemClick sets one and
	 * onCreate reads both.
	 */
	public static final String EXTRA_DISCUSSION = "EXTRA_DISCUSSION";
	public static final String EXTRA_TOPIC = "EXTRA_TOPIC";

	/** The discussion whose topics are listed, or null on the discussion list. */
	private ForumDiscussion discussion;
	/** The topic shown, or null on the lists. */
	private ForumTopic topic;
	private GetDiscussionsTask discussionsTask;
	private GetTopicsTask topicsTask;
	/** The running comment load or post; both deliver the topic's full comment list. */
	private WelneBexAsyncTask<Object, Integer, List<ForumComment>> commentsTask;
	private ListView listView;

	private final WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<ForumDiscussion>> discussionsListener =
			new WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<ForumDiscussion>>() {
		@Override
		public void asyncTaskCompleted(Object sender, List<ForumDiscussion> result, boolean hadError) {
			// A completion from a task no longer held in the field, such as one cancelled in
			// onDestroy, is ignored; on error the list keeps what it showed.
			if (sender == discussionsTask) {
				if (!hadError) {
					showItems(result);
				}
				discussionsTask = null;
			}
		}
	};

	private final WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<ForumComment>> commentsListener =
			new WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<ForumComment>>() {
		@Override
		public void asyncTaskCompleted(Object sender, List<ForumComment> result, boolean hadError) {
			if (sender == commentsTask) {
				if (!hadError) {
					showItems(result);
				}
				commentsTask = null;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forums);
		// A missing extra reads as null, so a start with neither extra lands on the discussion
		// list.
		discussion = (ForumDiscussion) getIntent().getSerializableExtra(EXTRA_DISCUSSION);
		topic = (ForumTopic) getIntent().getSerializableExtra(EXTRA_TOPIC);

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		setHomeAction(actionBar);
		listView = (ListView) findViewById(R.id.forumList);

		// Item clicks are wired only on the two list levels; on the topic screen the rows are
		// comments, which the cast in onItemClick would reject.
		if (topic == null) {
			if (discussion == null) {
				actionBar.setTitle(R.string.forums);
			} else {
				actionBar.setTitle(discussion.getName());
			}
			listView.setOnItemClickListener(this);
		} else {
			actionBar.setTitle(topic.getTitle());
			findViewById(R.id.forumTopicHeader).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.forumTopicText)).setText(topic.getText());
			((TextView) findViewById(R.id.forumTopicInfo)).setText(byLine(topic.getAuthor(), topic.getFormatedCreationDate()));
			// The comments that came with the topic show until the fresh ones arrive.
			if (topic.getComments() != null) {
				showItems(topic.getComments());
			}
		}
		refresh();
	}

	@Override
	protected void refresh() {
		// Both null gives discussions, only the discussion set gives its topics, and a topic set
		// gives its comments; each branch starts a task only if its own field is null.
		if (topic == null && discussion == null) {
			if (discussionsTask == null) {
				discussionsTask = new GetDiscussionsTask(this, discussionsListener);
				discussionsTask.setIsActive(true);
				discussionsTask.execute(WelneBexApplication.UM.getCurrentUser());
			}
		} else if (topic == null) {
			if (topicsTask == null) {
				// The discussion id goes to the constructor, while execute gets only the current
				// user.
				topicsTask = new GetTopicsTask(this, this, discussion.getId());
				topicsTask.setIsActive(true);
				topicsTask.execute(WelneBexApplication.UM.getCurrentUser());
			}
		} else if (commentsTask == null) {
			commentsTask = new GetCommentsTask(this, commentsListener);
			commentsTask.setIsActive(true);
			// A comment load gets the user and the topic id; a post adds the comment text as a
			// third argument.
			commentsTask.execute(WelneBexApplication.UM.getCurrentUser(), topic.getId());
		}
	}

	@Override
	public void asyncTaskCompleted(Object sender, List<ForumTopic> result, boolean hadError) {
		// Only topic loads report here; discussions and comments have their own listeners.
		if (sender == topicsTask) {
			if (!hadError) {
				showItems(result);
			}
			topicsTask = null;
		}
	}

	private void showItems(List<?> items) {
		ForumListAdapter adapter = new ForumListAdapter(this);
		// Copied into a list of Object so the one adapter type can hold discussions, topics or
		// comments.
		adapter.setItems(new ArrayList<Object>(items));
		listView.setAdapter(adapter);
	}

	private String byLine(String name, String date) {
		// Puts the by string straight before the name with no space added, then a comma, a space
		// and the date.
		return getString(R.string.by) + name + ", " + date;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, Forums.class);
		Object item = parent.getAdapter().getItem(position);
		// Anything that is not a discussion is taken as a topic, which holds because the click
		// listener is set only on the two list levels.
		if (item instanceof ForumDiscussion) {
			intent.putExtra(EXTRA_DISCUSSION, (ForumDiscussion) item);
		} else {
			intent.putExtra(EXTRA_TOPIC, (ForumTopic) item);
		}
		startActivity(intent);
	}

	/** Button of the topic screen: asks for a comment and posts it. */
	public void onAddCommentClicked(View target) {
		final EditText input = new EditText(this);
		new AlertDialog.Builder(this)
				.setTitle(R.string.add_comment)
				.setView(input)
				.setPositiveButton(R.string.forum_comments_send_btn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String comment = input.getText().toString().trim();
						Utils.hideSoftKeyboard(input);
						// The comment is trimmed first, so text of only spaces counts as empty and
						// shows the validation toast.
						if ("".equals(comment)) {
							Toast.makeText(Forums.this, R.string.validation_enter_comment, Toast.LENGTH_LONG).show();
						} else if (commentsTask == null) {
							commentsTask = new PostCommentTask(Forums.this, commentsListener);
							commentsTask.setIsActive(true);
							// On error the list is left unchanged and the typed comment is not
							// kept.
							commentsTask.execute(WelneBexApplication.UM.getCurrentUser(), topic.getId(), comment);
						}
					}
				})
				.setNegativeButton(R.string.forum_comments_clear_btn, null)
				.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (discussionsTask != null) {
			discussionsTask.setIsActive(true);
		}
		if (topicsTask != null) {
			topicsTask.setIsActive(true);
		}
		if (commentsTask != null) {
			commentsTask.setIsActive(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (discussionsTask != null) {
			discussionsTask.setIsActive(false);
		}
		if (topicsTask != null) {
			topicsTask.setIsActive(false);
		}
		if (commentsTask != null) {
			commentsTask.setIsActive(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelled tasks are cleared, so any late completion fails its listener's sender check.
		if (discussionsTask != null) {
			discussionsTask.cancelTask();
			discussionsTask = null;
		}
		if (topicsTask != null) {
			topicsTask.cancelTask();
			topicsTask = null;
		}
		if (commentsTask != null) {
			commentsTask.cancelTask();
			commentsTask = null;
		}
	}

	/** Rows of discussions (name, description), topics (title, subtitle) or comments (text, author and date). */
	public class ForumListAdapter extends ListViewBaseAdapter<Object> {

		public ForumListAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// All three kinds share one layout, so a recycled row is reused without any check.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.forum_list_item, parent, false);
			}
			TextView text = (TextView) convertView.findViewById(R.id.forumItemText);
			TextView info = (TextView) convertView.findViewById(R.id.forumItemInfo);
			Object item = getItem(position);
			if (item instanceof ForumDiscussion) {
				text.setText(((ForumDiscussion) item).getName());
				info.setText(((ForumDiscussion) item).getDescription());
			} else if (item instanceof ForumTopic) {
				text.setText(((ForumTopic) item).getTitle());
				info.setText(((ForumTopic) item).getSubtitle());
			} else {
				// Any other item is taken as a comment; byLine is a method of the enclosing
				// Forums, reachable because this adapter is an inner, non-static class.
				ForumComment comment = (ForumComment) item;
				text.setText(comment.getText());
				info.setText(byLine(comment.getSourceName(), comment.getFormatedCreationDate()));
			}
			return convertView;
		}
	}
}
