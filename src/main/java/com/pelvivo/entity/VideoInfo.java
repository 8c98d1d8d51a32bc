/*
 * Holds one video entry: row id, topId, videoId, zanNum, date string, image path, video path,
 * title, name, comment count, play count, userId and videoType. With no setters, every value is
 * fixed once built. It is Serializable, so a whole entry can travel in an Intent extra or Bundle.
 */
package com.pelvivo.entity;

import java.io.Serializable;

/*
 * 视频信息 (table_videoinfo)
 */
public class VideoInfo implements Serializable {
	/**
	 * Explicit version id; changing it makes entries serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private int topId;
	private int videoId;
	private int zanNum;
	private String date;
	private String imagePath;
	private String path;
	private String title;
	private String name;
	private int commentsNum;
	private int playTimes;
	private int userId;
	private int videoType;

	public VideoInfo(int id, int topId, int videoId, int zanNum, String date, String imagePath, String path, String title, String name, int commentsNum, int playTimes, int userId, int videoType) {
		this.id = id;
		this.topId = topId;
		this.videoId = videoId;
		this.zanNum = zanNum;
		this.date = date;
		this.imagePath = imagePath;
		this.path = path;
		this.title = title;
		this.name = name;
		this.commentsNum = commentsNum;
		this.playTimes = playTimes;
		this.userId = userId;
		this.videoType = videoType;
	}

	/**
	 * Delegates with id 0; the other twelve values keep their order.
	 */
	public VideoInfo(int topId, int videoId, int zanNum, String date, String imagePath, String path, String title, String name, int commentsNum, int playTimes, int userId, int videoType) {
		this(0, topId, videoId, zanNum, date, imagePath, path, title, name, commentsNum, playTimes, userId, videoType);
	}

	public int getId() {
		return id;
	}

	public int getTopId() {
		return topId;
	}

	public int getVideoId() {
		return videoId;
	}

	public int getZanNum() {
		return zanNum;
	}

	public String getDate() {
		return date;
	}

	/**
	 * VideokBaseAdapter loads the row thumbnail from this value as a URL.
	 */
	public String getImagePath() {
		return imagePath;
	}

	public String getPath() {
		return path;
	}

	public String getTitle() {
		return title;
	}

	public String getName() {
		return name;
	}

	public int getCommentsNum() {
		return commentsNum;
	}

	public int getPlayTimes() {
		return playTimes;
	}

	public int getUserId() {
		return userId;
	}

	public int getVideoType() {
		return videoType;
	}
}
