package com.ixrara.bean;

/**
 * 登录用户。UCApplication 持有一个实例供各页面取用，目前没有字段。
 */
public class LoginUser {
}
