package cn.dordator.lbs.bean;

/**
 * @说明:Activity Intent Extras.putExtra KEY值常量和接收
 */
public class Extras {

	/**
	 * 是否只显示中奖用户
	 */
	public static final String ACTION_IS_ONLYSHOWWINNER = "action_is_onlyShowWinner";

}
