/*
 * Declares no fields or methods, so an instance carries no data.
 */
package com.melrovo.mdisplay.bean;

public class CaptchaStatus {
}
