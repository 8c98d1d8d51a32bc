/*
 * One leaderboard row holding rank number, alais, miles and userId, all fixed at construction.
 */
package com.pelvivo.entity;

/*
 * 排行榜条目
 */
public class RankInfos {
	private int num;
	private String alais;
	private int miles;
	private int userId;

	public RankInfos(int num, String alais, int miles, int userId) {
		this.num = num;
		this.alais = alais;
		this.miles = miles;
		this.userId = userId;
	}

	public int getNum() {
		return num;
	}

	public String getAlais() {
		return alais;
	}

	public int getMiles() {
		return miles;
	}
}
