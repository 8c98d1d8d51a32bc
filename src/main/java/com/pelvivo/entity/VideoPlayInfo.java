/*
 * Immutable holder for one comment in the video comment list: the commenter's id, avatar URL and
 * alias, the comment text and its date as a plain string. All are set once in the constructor and
 * only read afterwards.
 */
package com.pelvivo.entity;

/*
 * 视频评论
 */
public class VideoPlayInfo {
	private int userId;
	private String userImageUrl;
	private String alias;
	private String comment;
	private String date;

	public VideoPlayInfo(int userId, String userImageUrl, String alias, String comment, String date) {
		this.userId = userId;
		this.userImageUrl = userImageUrl;
		this.alias = alias;
		this.comment = comment;
		this.date = date;
	}

	public int getUserId() {
		return userId;
	}

	public String getUserImageUrl() {
		return userImageUrl;
	}

	public String getAlias() {
		return alias;
	}

	public String getComment() {
		return comment;
	}

	public String getDate() {
		return date;
	}
}
