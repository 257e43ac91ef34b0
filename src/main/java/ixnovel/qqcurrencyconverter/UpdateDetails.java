/*
 * Keeps a serializable record of rate updates: when the last one happened, how many have run, and
 * a remaining allowance that starts at 5. recordUpdate stamps the time, decrements the allowance,
 * increments the count and reports whether this was the first update. canUpdate allows another
 * update once two days have passed since lastUpdated. Because lastUpdated starts at the epoch, the
 * first check passes.
 */
package ixnovel.qqcurrencyconverter;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.Serializable;
import java.util.Date;

public class UpdateDetails implements Serializable {

    private final String logTag = "QQCuUpdateDetails";
    private Date lastUpdated = new Date(0);
    private Integer updateCount = 0;
    /**
     * recordUpdate decrements this with no lower bound, and canUpdate never reads it.
     */
    private Integer updatesLeft = 5;

    public Integer getUpdateCount() {
        return updateCount;
    }

    public void setUpdateCount(Integer updateCount) {
        this.updateCount = updateCount;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setUpdatesLeft(Integer updatesLeft) {
        this.updatesLeft = updatesLeft;
    }

    public boolean isFirstUpdate() {
        // true if no update was recorded yet
        return getUpdateCount() == 0;
    }

    /**
     * isFirstUpdate is read before the count is incremented, so only the first call returns true.
     */
    public boolean recordUpdate() {
        // returns true if this was the first update
        boolean firstUpdate = isFirstUpdate();
        // update details
        setLastUpdated(new Date());
        setUpdatesLeft(getUpdatesLeft() - 1);
        setUpdateCount(getUpdateCount() + 1);
        return firstUpdate;
    }

    public boolean canUpdate() {
        // can retry after two days
        long now = new Date().getTime();
        long lastUpdated = getLastUpdated().getTime();
        // 172,800,000 ms fits in int; if the last update was 47 hours ago, canUpdate returns
        // false.
        long twoDays = 1000 * 60 * 60 * 24 * 2;
        Log.d(logTag, String.format("CANUPDATE? %d-%d = %d (%d)", now, lastUpdated, now-lastUpdated, twoDays));
        return now - lastUpdated >= twoDays;
    }

    public Integer getUpdatesLeft() {
        return updatesLeft;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        // C1 is updatesLeft and C2 is updateCount.
        return String.format("T:%s C1:%d C2:%d", getLastUpdated().toString(), getUpdatesLeft(), getUpdateCount());
    }
}
