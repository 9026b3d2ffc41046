package io.ralvotro.core.http;

/**
 * The value of the addon response header that came back with a request.
 */
public class AddonData {
    private String data;

    public void setData(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
