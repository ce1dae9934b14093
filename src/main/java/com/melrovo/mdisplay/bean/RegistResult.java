package com.melrovo.mdisplay.bean;

/**
 * Body type of getRegisterresult. Declares no fields: the caller only checks that data is present.
 */
public class RegistResult {
}
