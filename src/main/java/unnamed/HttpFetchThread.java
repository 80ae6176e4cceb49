/*
 * A worker thread blocks on the midlet's monitor until fetchRequested becomes true, clears the
 * flag, fetches a response and stores it in the midlet's chargeResult. fetchResponse reads one UTF
 * string from the connection, passes it to handleChargeResult, and closes the stream and
 * connection in finally.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

class HttpFetchThread extends Thread {

	GameMIDlet midlet;

	String chargeUrl = "http://mbox.sina.com.cn/sms/sms_charge_2.php";
	HttpConnection con = null;
	InputStream is = null;

	boolean stopped = false;

	public HttpFetchThread(GameMIDlet m) {
		this.midlet = m;
	}

	public void run() {

		while (!stopped) {

			synchronized (this.midlet) {
				// The loop re-checks the flag after each wake-up; wait releases the monitor so
				// another thread can set the flag and notify.
				while (!this.midlet.fetchRequested) {
					try {
						this.midlet.wait();
					} catch (InterruptedException e) {
					}
				}

			}

			// A request flagged during the fetch starts another round.
			this.midlet.fetchRequested = false;
			this.midlet.chargeResult = fetchResponse(this.chargeUrl);// 接收充值结果
		}
	}

	private String fetchResponse(String host) {
		String ret;
		HttpConnection c = null;
		DataInputStream s = null;
		StringBuffer sb = new StringBuffer("");
		try {
			// "sms"开头的地址使用XConnection，其余通过Connector打开
			XConnection smsConnection = new XConnection();
			Connection opened;
			if (host.startsWith("sms")) {
				opened = smsConnection;
			} else {
				opened = Connector.open(host);
			}
			c = (HttpConnection) opened;
			s = new DataInputStream(c.openInputStream());
			String proxy = "http" + "://" + "10.0.0.172" + ":" + "80";
			XConnection proxySmsConnection = new XConnection();
			Connection proxyOpened;
			if (proxy.startsWith("sms")) {
				proxyOpened = proxySmsConnection;
			} else {
				proxyOpened = Connector.open(proxy);
			}
			HttpConnection rc = (HttpConnection) proxyOpened;
			rc.setRequestProperty("x-online-host", host);
			// readUTF expects a two-byte length prefix followed by modified UTF-8 bytes.
			sb.append(s.readUTF());
			ret = sb.toString();
			this.midlet.handleChargeResult(ret); // 回调
		} catch (Exception ex) {
			ex.printStackTrace();
			// On failure the previous chargeResult is returned, so run stores it unchanged.
			ret = this.midlet.chargeResult;
		} finally {
			try {
				if (c != null) {
					if (null != c) {
						c.close();
					}
				}
				if (s != null) {
					s.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return ret;
	}
}
