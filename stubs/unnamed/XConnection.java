/*
 * Stand-in for the outside SMS billing service. The game reaches that service through an "sms:"
 * charge address; this connection answers it locally and contacts nothing. The answer is one
 * writeUTF string: "not paid", unless a test has called XConnection.setPaid(true), after which it
 * is the success token "paid" that GameMIDlet.handleChargeResult accepts.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

public class XConnection implements HttpConnection {

    private static volatile boolean paid = false;

    /**
     * For tests only: true makes every later answer "paid", false "not paid".
     */
    public static void setPaid(boolean p) {
        paid = p;
    }

    public XConnection() {
    }

    private byte[] answer() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(paid ? "paid" : "not paid");
        return bytes.toByteArray();
    }

    public InputStream openInputStream() throws IOException {
        return new ByteArrayInputStream(answer());
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    /**
     * Every byte written here is dropped, so the request body never reaches the answer; a real
     * HttpConnection sends it to the server.
     */
    public OutputStream openOutputStream() throws IOException {
        return new OutputStream() {
            public void write(int b) {
            }
        };
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public void close() throws IOException {
    }

    public String getType() {
        return null;
    }

    public String getEncoding() {
        return null;
    }

    public long getLength() {
        try {
            return answer().length;
        } catch (IOException e) {
            return -1;
        }
    }

    public String getURL() {
        return null;
    }

    /**
     * Gives "sms", while a real HttpConnection reports "http" or "https".
     */
    public String getProtocol() {
        return "sms";
    }

    public String getHost() {
        return null;
    }

    public String getFile() {
        return null;
    }

    public String getRef() {
        return null;
    }

    public String getQuery() {
        return null;
    }

    public int getPort() {
        return 0;
    }

    public String getRequestMethod() {
        return "GET";
    }

    /**
     * The method is ignored and getRequestMethod stays "GET", unlike a real HttpConnection, which
     * keeps the method set.
     */
    public void setRequestMethod(String method) throws IOException {
    }

    public String getRequestProperty(String key) {
        return null;
    }

    public void setRequestProperty(String key, String value) throws IOException {
    }

    /**
     * Always 200, whatever was written.
     */
    public int getResponseCode() throws IOException {
        return 200;
    }

    public String getResponseMessage() throws IOException {
        return "OK";
    }

    public long getExpiration() throws IOException {
        return 0;
    }

    public long getDate() throws IOException {
        return 0;
    }

    public long getLastModified() throws IOException {
        return 0;
    }

    public String getHeaderField(String name) throws IOException {
        return null;
    }

    public int getHeaderFieldInt(String name, int def) throws IOException {
        return def;
    }

    public long getHeaderFieldDate(String name, long def) throws IOException {
        return def;
    }

    public String getHeaderField(int n) throws IOException {
        return null;
    }

    public String getHeaderFieldKey(int n) throws IOException {
        return null;
    }
}
