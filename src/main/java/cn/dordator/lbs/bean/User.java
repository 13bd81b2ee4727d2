/*
 * Holds a user's profile and moves it between three forms: a map read by fillFromMap, and a
 * Properties set written by toProperties and read back by loadFromProperties under the same
 * app.data.user_* keys. Favourite shop and coupon ids travel as comma-separated strings and live
 * in memory as sets. fillFromMap also stores the map's messages through MessageManager under this
 * user's uid.
 */
package cn.dordator.lbs.bean;

import android.text.TextUtils;

import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.db.MessageManager;
import cn.dordator.lbs.entity.Message;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class User extends Base {

    private static final long serialVersionUID = 6397050140769681578L;
    public String username;// 用户名
    public String password;// 用户密码
    public String mobilePhone;// 用户手机
    public String address;// 用户地址
    public String realname;// 用户真实姓名
    public String avatar;// 用户头像
    public int amountFavShops;// 收藏商家数量
    public int amountFavCoupons;// 收藏的优惠券的数量
    public int amountInvites;// 特邀数量
    public int cardCount;
    public int actionCount;// 操作
    public int orderCount;// 订单
    public int uid;// 用户UID
    public int fortune;// 用户积分
    public int tickets;// 用户邀请券
    public long lastUpdate;// 用户信息最近更新
    public boolean isRemember;// 是否记住登录信息
    /**
     * Filled with Integer values parsed from a comma list; both sets are replaced, not merged, on
     * every fill or load.
     */
    public Set<Number> favShopsList;// 收藏商家列表
    public Set<Number> favCouponsList;

    /**
     * uid, fav_shops, fav_coupons, total_invites, fortune and invites must be present as Number
     * values, since they are cast and unboxed directly; card_count, action_count and order_count
     * go through Utils.toInt instead.
     */
    public void fillFromMap(Map<String, Object> data) {
        uid = ((Number) data.get("uid")).intValue();
        // String.valueOf accepts either a number or a string for mobile_phone.
        mobilePhone = String.valueOf(data.get("mobile_phone"));
        realname = Utils.toSafeString(data.get("realname"));
        address = Utils.toSafeString(data.get("address"));
        amountFavShops = ((Number) data.get("fav_shops")).intValue();
        amountFavCoupons = ((Number) data.get("fav_coupons")).intValue();
        amountInvites = ((Number) data.get("total_invites")).intValue();
        cardCount = Utils.toInt(data.get("card_count"));
        actionCount = Utils.toInt(data.get("action_count"));
        orderCount = Utils.toInt(data.get("order_count"));
        fortune = ((Number) data.get("fortune")).intValue();
        tickets = ((Number) data.get("invites")).intValue();
        username = (String) data.get("username");
        avatar = (String) data.get("avatar");
        // Records the local time of this fill, not a value taken from the map.
        lastUpdate = System.currentTimeMillis();

        favShopsList = new HashSet<>();
        // "3,7" becomes {3, 7}; each piece must parse as an int, and an empty or missing string
        // leaves the set empty.
        String shops = (String) data.get("fav_shops_list");
        if (!TextUtils.isEmpty(shops)) {
            for (String id : shops.split(",")) {
                favShopsList.add(Integer.parseInt(id));
            }
        }

        favCouponsList = new HashSet<>();
        String coupons = (String) data.get("fav_coupons_list");
        if (!TextUtils.isEmpty(coupons)) {
            for (String couponId : coupons.split(",")) {
                favCouponsList.add(Integer.parseInt(couponId));
            }
        }

        // Runs after uid is assigned, so each inserted Message is tagged with this user's id.
        List<Map> list = Utils.castToList(data.get("messages"), Map.class);
        for (Map datum : list) {
            Message message = Message.create(datum);
            message.setUserId(uid);
            MessageManager manager = MessageManager.getInstance();
            manager.insert(message);
        }
    }

    /**
     * Missing keys fall back to zero, empty string or false, so an empty Properties yields uid 0
     * and empty favourite sets. Unlike fillFromMap it also restores password and isRemember.
     */
    public void loadFromProperties(Properties props) {
        uid = Integer.parseInt(props.getProperty("app.data.user_uid", "0"));
        mobilePhone = props.getProperty("app.data.user_mobile", "");
        realname = props.getProperty("app.data.user_realname", "");
        address = props.getProperty("app.data.user_address", "");
        amountFavShops = Integer.parseInt(props.getProperty("app.data.user_amount_fav_shops", "0"));
        amountFavCoupons = Integer.parseInt(props.getProperty("app.data.user_amount_fav_coupons", "0"));
        amountInvites = Integer.parseInt(props.getProperty("app.data.user_amount_invites", "0"));
        cardCount = Integer.parseInt(props.getProperty("app.data.user_card_count", "0"));
        actionCount = Integer.parseInt(props.getProperty("app.data.user_action_count", "0"));
        orderCount = Integer.parseInt(props.getProperty("app.data.user_order_count", "0"));
        fortune = Integer.parseInt(props.getProperty("app.data.user_fortune", "0"));
        tickets = Integer.parseInt(props.getProperty("app.data.user_tickets", "0"));
        username = props.getProperty("app.data.user_username", "");
        avatar = props.getProperty("app.data.user_avatar", "");
        password = props.getProperty("app.data.user_password", "");
        lastUpdate = Long.parseLong(props.getProperty("app.data.user_last_update", "0"));
        // parseBoolean gives true only for "true", ignoring case; any other text is false.
        isRemember = Boolean.parseBoolean(props.getProperty("app.data.user_is_remember", "false"));
        favShopsList = new HashSet<>();
        String shops = props.getProperty("app.data.user_fav_shops_list", "");
        if (!TextUtils.isEmpty(shops)) {
            for (String id : shops.split(",")) {
                favShopsList.add(Integer.parseInt(id));
            }
        }
        favCouponsList = new HashSet<>();
        String coupons = props.getProperty("app.data.user_fav_coupons_list", "");
        if (!TextUtils.isEmpty(coupons)) {
            for (String id : coupons.split(",")) {
                favCouponsList.add(Integer.parseInt(id));
            }
        }
    }

    /**
     * Writes every field under the keys loadFromProperties reads, so the two round-trip; username,
     * password and avatar are written as empty strings when null.
     */
    public Properties toProperties() {
        Properties props = new Properties();
        props.setProperty("app.data.user_uid", String.valueOf(uid));
        props.setProperty("app.data.user_mobile", mobilePhone);
        props.setProperty("app.data.user_realname", realname);
        props.setProperty("app.data.user_address", address);
        props.setProperty("app.data.user_amount_fav_shops", String.valueOf(amountFavShops));
        props.setProperty("app.data.user_amount_fav_coupons", String.valueOf(amountFavCoupons));
        props.setProperty("app.data.user_amount_invites", String.valueOf(amountInvites));
        props.setProperty("app.data.user_card_count", String.valueOf(cardCount));
        props.setProperty("app.data.user_action_count", String.valueOf(actionCount));
        props.setProperty("app.data.user_order_count", String.valueOf(orderCount));
        props.setProperty("app.data.user_fortune", String.valueOf(fortune));
        props.setProperty("app.data.user_tickets", String.valueOf(tickets));
        props.setProperty("app.data.user_username", username == null ? "" : username);
        props.setProperty("app.data.user_password", password == null ? "" : password);
        props.setProperty("app.data.user_avatar", avatar == null ? "" : avatar);
        props.setProperty("app.data.user_is_remember", isRemember ? "true" : "false");
        props.setProperty("app.data.user_last_update", String.valueOf(lastUpdate));
        // Each id gets a leading comma and substring(1) drops the first one: {3, 7} builds ",3,7"
        // and stores "3,7", in HashSet iteration order.
        StringBuilder builder = new StringBuilder();
        for (Number id : favShopsList) {
            builder.append(",").append(id.intValue());
        }
        if (builder.length() > 0) {
            props.setProperty("app.data.user_fav_shops_list", builder.substring(1));
        } else {
            props.setProperty("app.data.user_fav_shops_list", "");
        }
        // Clears the builder so the coupon list starts empty instead of appending to the shop ids.
        builder.delete(0, builder.length());
        for (Number id : favCouponsList) {
            builder.append(",").append(id.intValue());
        }
        if (builder.length() > 0) {
            props.setProperty("app.data.user_fav_coupons_list", builder.substring(1));
        } else {
            props.setProperty("app.data.user_fav_coupons_list", "");
        }

        return props;
    }
}
