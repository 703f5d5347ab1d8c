package com.lantatra.ncccmpos.model;

public class ResultStatus {
    public boolean success;
    public String message;
}
