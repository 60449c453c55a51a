package com.draviria.manager;

/**
 * Comment and reply upload step of the sync. The database helper creates no Comments or Replies
 * table (only their column names exist in KiwiDatabaseConfig), so no comment is ever stored
 * locally and there is nothing dirty to upload.
 */
public class KiwiCommentManager {

	public KiwiCommentManager() {
	}

	/**
	 * Returns at once and may be called any number of times.
	 */
	public void uploadDirtyComments() {
		// No local comment store exists, so there are no dirty comments.
	}

	public void uploadDirtyReplies() {
		// No local reply store exists, so there are no dirty replies.
	}
}
