/*
 * Holds the signed-in account: row id, userId, alias, user image path, head image name, username
 * and passwd. Only the image path, username and passwd can be replaced after construction. The
 * no-argument constructor leaves every field 0 or null, and the six-argument constructor uses 0 as
 * the row id.
 */
package com.pelvivo.entity;

/*
 * 登录账户信息 (table_userinfo)
 */
public class UserAccountInfo {
	private int id;
	private int userId;
	private String alias;
	private String userImagePath;
	private String headImageName;
	private String username;
	/**
	 * Kept exactly as given; nothing in this class hashes or encodes it.
	 */
	private String passwd;

	public UserAccountInfo() {
	}

	public UserAccountInfo(int id, int userId, String alias, String userImagePath, String headImageName, String username, String passwd) {
		this.id = id;
		this.userId = userId;
		this.alias = alias;
		this.userImagePath = userImagePath;
		this.headImageName = headImageName;
		this.username = username;
		this.passwd = passwd;
	}

	public UserAccountInfo(int userId, String alias, String userImagePath, String headImageName, String username, String passwd) {
		this(0, userId, alias, userImagePath, headImageName, username, passwd);
	}

	public int getId() {
		return id;
	}

	public int getUserId() {
		return userId;
	}

	public String getAlias() {
		return alias;
	}

	public String getUserImagePath() {
		return userImagePath;
	}

	public String getHeadImageName() {
		return headImageName;
	}

	public String getUsername() {
		return username;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setUserImagePath(String userImagePath) {
		this.userImagePath = userImagePath;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}
}
