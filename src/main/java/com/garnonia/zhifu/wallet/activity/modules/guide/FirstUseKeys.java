package com.garnonia.zhifu.wallet.activity.modules.guide;

/**
 * 要跳出来的引导界面的key,用于判断是否应该跳出该key对应的引导界面
 */
public class FirstUseKeys {

	/**
	 * 首页
	 */
	public static String homeFirstUseKey = "key_home_firstuse";
	
	/**
	 * 首页收藏
	 */
	public static String homeCollectionKey = "key_home_collection";

	/**
	 * 聊天夹
	 */
	public static String chatFirstUseKey = "key_chat_fristuse";

	/**
	 * 群聊天夹
	 */
	public static String groupChatFirstUseKey = "key_groupchat_fristuse";
}
