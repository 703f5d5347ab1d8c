/*
 * Plain holder pairing an auto-login flag with a password string.
 */
package com.lantatra.ncccmpos.model;

public class ResultStatus {
    public boolean isAutoLogin;
    public String password;
}
