package com.ixrara.comm;

public interface Constant {
	public static final String USERNAME="username";//用户名
	public static final String PASSWORD="password";//密码
	public static final String ACCEPT_WIFI = "allowWifi";//是否允许连接wifi
	public static final String ACCEPT_NET = "allowNet";//是否保持在线
	public static final String STAY_AWAKE = "stayAwake";//点亮屏幕
	public static final String CHROOTDIR = "chrootDir";//已挂接的目录
	public static final String PORTNUM = "portNum";//端口号
	
	public static final String SETTINGS_PUSHSET = "pushset";//推送设置
	
	public static final String UNREAD_MSG_NUM = "unread_msg_num";//未读消息个数
	
	public static final String SETTINGS_PK_LIST = "pklist";//套餐信息
	public static final String SETTINGS_MOBILE = "mobile";//服务号码
	public static final String SETTINGS_WARM = "warm";//预警是否开启
	
	public static final String SETTINGS_PK_TOTAL = "pk_total";//当前套餐流量
	public static final String SETTINGS_PK_SURPLUS = "surplus";//当前套餐剩余流量
	public static final String SETTINGS_PK_TODAY = "pk_today";//今日流量
	public static final String SETTINGS_PK_MONTH = "pk_month";//本月流量
	public static final String SETTINGS_PK_DAILY = "pk_daily";//日均用量
	public static final String SETTINGS_PK_SURPLUS_RATE = "pk_surplus_rate";//可用天数
	public static final String SETTINGS_PK_DETAIL_QUERY = "pk_detail_query";//用量明细查询频率[分钟单位]
	public static final String SETTINGS_PK_QUERY = "pk_query";//查询频率
	public static final String SETTINGS_PK_DETAIL_QUERY_LAST_TIME = "pk_detail_query_last_time";//用量明细上次查询时间
	public static final String SETTINGS_PK_QUERY_LAST_TIME = "pk_query_last_time";//查询流量上次查询时间
	public static final String SETTINGS_IF_QD = "if_qd";//开机启动
	
	public static final String SETTINGS_PK_HOME_TIPS = "pk_home_tips";//首页提醒（剩余天数等）

	/**流量提醒值*/
	public static final String SETTINGS_WARMFLOWVALUE = "warmFlowValue";
	public static final String SETTINGS_ALERTNUM = "warmFlowValue";
	
	/** 百度推送用户id*/
	public static final String SETTINGS_BDPUSH_USERID = "bdpush_userId";
	/** 百度推送渠道id*/
	public static final String SETTINGS_BDPUSH_CHANNELID = "bdpush_channelId";

	public static final String SETTINGS_IF_XF = "if_xf";//是否自动续费
}
