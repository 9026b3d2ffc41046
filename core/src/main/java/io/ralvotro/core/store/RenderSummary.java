package io.ralvotro.core.store;

import java.util.Date;

/**
 * One render of a screen: how long it took in ms and when it ended.
 */
public class RenderSummary {

    private String screenName;
    private long renderSpeed;
    private Date renderTime;

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public long getRenderSpeed() {
        return renderSpeed;
    }

    public void setRenderSpeed(long renderSpeed) {
        this.renderSpeed = renderSpeed;
    }

    public Date getRenderTime() {
        return renderTime;
    }

    public void setRenderTime(Date renderTime) {
        this.renderTime = renderTime;
    }
}
