package com.melrovo.mdisplay.bean;

/**
 * Declares no fields, so nothing from the response is kept.
 */
public class GetImgResult {
}
