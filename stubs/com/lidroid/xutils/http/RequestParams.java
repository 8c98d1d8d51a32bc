/* Stand-in for xUtils 2.x (not served by any registry): request parameters; the app adds none. */
package com.lidroid.xutils.http;

public class RequestParams {
}
