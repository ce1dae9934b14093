package com.melrovo.mdisplay.bean;

/**
 * Saved as JSON under "login_info" when MainActivity closes; nothing reads a field yet.
 */
public class Login_info {
}
