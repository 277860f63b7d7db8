/*
 * One-method interface, so a game can register it as a lambda.
 */
package cn.draritro.sdk.api;

/**
 * 通用回调: 实名完成时返回用户年龄
 */
public interface Common3KCallBack {
	public void realNameOnFinish(int age);
}
