/* Stand-in for xUtils 2.x HttpUtils (not served by any registry): GET and file download over HttpURLConnection
 * on a background thread, callbacks on the main thread. download ignores autoResume/autoRename: the body goes to target. */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class HttpUtils {
	private final int timeout;

	public HttpUtils(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Ignores method and params and always issues a plain GET of url, unlike xUtils, which sends
	 * the request with the given method and parameters.
	 */
	public void send(HttpRequest.HttpMethod method, final String url, RequestParams params, final RequestCallBack<String> callBack) {
		new Thread(() -> {
			try {
				String body = new String(fetch(url, timeout), StandardCharsets.UTF_8);
				post(() -> callBack.onSuccess(new ResponseInfo<>(body)));
			} catch (Exception e) {
				post(() -> callBack.onFailure(new HttpException(e), e.toString()));
			}
		}).start();
	}

	public void download(final String url, final String target, boolean autoResume, boolean autoRename, final RequestCallBack<File> callBack) {
		new Thread(() -> {
			try {
				File file = new File(target);
				Files.write(file.toPath(), fetch(url, timeout));
				post(() -> callBack.onSuccess(new ResponseInfo<>(file)));
			} catch (Exception e) {
				post(() -> callBack.onFailure(new HttpException(e), e.toString()));
			}
		}).start();
	}

	static byte[] fetch(String url, int timeout) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(timeout);
		con.setReadTimeout(timeout);
		try {
			int code = con.getResponseCode();
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + con.getResponseMessage());
			}
			try (InputStream in = con.getInputStream()) {
				return in.readAllBytes();
			}
		} finally {
			con.disconnect();
		}
	}

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
