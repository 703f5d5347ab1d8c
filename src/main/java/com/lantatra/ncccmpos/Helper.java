package com.lantatra.ncccmpos;

/**
 * The utility class under its other name; every member lives in AppUtils.
 */
public class Helper extends AppUtils {
}
