/*
 * Keeps a rolling history of one user's inbound RTP statistics and derives a connection state from
 * it. Each addFromLocalStats call adds timestamped packet and byte counts for each media type,
 * plus one summed packet total. It then drops points older than 50 seconds and checks whether the
 * packet counts still grew over the last 1 s and the last 3 s. It feeds those two results to
 * LocalStatsUserTypes.next, and when that returns a state, currentType changes and a
 * LocalStatsUserChangeEvent with the old and new states is posted on the default EventBus.
 */
package com.calvofen.sdk.services.localstats;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.calvofen.sdk.services.localstats.events.LocalStatsUserChangeEvent;
import com.calvofen.stats.LocalStats;
import com.calvofen.stats.RTCInboundRTPStreamStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class LocalStatsUserInfo
{
    private final static String TAG = LocalStatsUserInfo.class.getSimpleName();

    private String mUserId;

    private final static String TYPE_AUDIO = "audio";

    private final static String TYPE_VIDEO = "video";

    /**
     * For each media type, a time-ordered list of packetsReceived values; isDisconnected and
     * isFluctuating read only this map.
     */
    private HashMap<String, List<TimePoint>> mPacketReceived;

    private HashMap<String, List<TimePoint>> mBytesReceived;

    /**
     * Gets one entry per addFromLocalStats call, holding the packet sum over all inbound streams
     * in that snapshot.
     */
    private List<TimePoint> mPacketOverallReceived;

    /**
     * Age limit for stored points: 50,000 ms, that is 50 seconds.
     */
    private final static long MAXIMUM_DIFFERENCE_MS = 1000 * 50;

    private LocalStatsUserTypes currentType;

    public LocalStatsUserInfo(String userId)
    {
        mUserId = userId;
        mPacketReceived = new HashMap<>();
        mBytesReceived = new HashMap<>();
        mPacketOverallReceived = new ArrayList<>();
        currentType = LocalStatsUserTypes.DEFAULT;
    }

    public void addFromLocalStats(@Nullable LocalStats localStats)
    {
        // Stays 0 when localStats is null or no stream has a media type, but the overall entry is
        // still appended below.
        long added = 0l;
        if (null != localStats)
        {
            List<RTCInboundRTPStreamStats> list = localStats.getStatsForClass(RTCInboundRTPStreamStats.class);
            for (RTCInboundRTPStreamStats inbound : list)
            {
                String type = inbound.mediaType;

                if (null != type)
                {
                    getPacketReceived(type).add(new TimePoint(System.currentTimeMillis(), inbound.packetsReceived));
                    getBytesReceived(type).add(new TimePoint(System.currentTimeMillis(), inbound.bytesReceived));
                    added += inbound.packetsReceived;
                }
            }
        }
        mPacketOverallReceived.add(new TimePoint(System.currentTimeMillis(), added));

        purge();

        checkUserState();
    }

    public LocalStatsUserTypes getCurrentType()
    {
        return currentType;
    }

    /**
     * True when no media type has been recorded yet, or when every type's count failed to grow in
     * the last 3 s; one growing type is enough to return false.
     */
    public boolean isDisconnected()
    {
        List<String> keys = new ArrayList<>();
        keys.addAll(mPacketReceived.keySet());
        if (keys.size() == 0)
            return true;
        for (String key : keys)
        {
            if (!isDisconnected(mPacketReceived.get(key)))
                return false;
        }
        return true;
    }

    /**
     * Same rule as isDisconnected but over a 1 s window, so a short stall makes this true before
     * isDisconnected does.
     */
    public boolean isFluctuating()
    {
        List<String> keys = new ArrayList<>();
        keys.addAll(mPacketReceived.keySet());
        if (keys.size() == 0)
            return true;
        for (String key : keys)
        {
            if (!isFluctuating(mPacketReceived.get(key)))
                return false;
        }
        return true;
    }

    private final static long TRESHOLD_FLUCTUATING_ms = 1000;
    private boolean isFluctuating(@Nullable List<TimePoint> list)
    {
        if (null == list)
            return false;

        return isListDisconnectedForTime(list, TRESHOLD_FLUCTUATING_ms);
    }

    private boolean isDisconnected(@Nullable List<TimePoint> list)
    {
        if (null == list)
            return false;

        return isListDisconnectedForTime(list, 1000l * 3l);
    }

    /**
     * Returns true when the packet count shows no growth among the points newer than now minus
     * treshold_ms.
     */
    private boolean isListDisconnectedForTime(@NonNull List<TimePoint> list, long treshold_ms)
    {
        long aTimeValue = System.currentTimeMillis() - treshold_ms;
        long oldest = -1l;
        long latest = -1l;

        boolean stop_time_capability = false;

        if (list.size() > 1)
        {
            // Walks from the newest point backward, relying on points being appended in time
            // order, and stops at the first point at or before the cutoff.
            int i = list.size() - 1;
            while (i >= 0 && stop_time_capability == false)
            {
                TimePoint point = list.get(i);
                if (point.getTime() > aTimeValue)
                {
                    if (oldest == -1l || oldest > point.getPackets())
                        oldest = point.getPackets();

                    if (latest < point.getPackets())
                        latest = point.getPackets();
                }
                else
                {
                    stop_time_capability = true;
                }
                i--;
            }

            // With a 3000 ms threshold, 100 packets at now-2500 and 140 at now-500 give oldest 100
            // and latest 140, so false; if no point falls inside the window, oldest stays -1 and
            // the result is true.
            if (oldest < 0 || latest <= oldest)
                return true;
            else
                return false;
        }
        // Zero or one stored point leaves nothing to compare, so the list counts as disconnected.
        return true;
    }

    @NonNull
    private List<TimePoint> getPacketReceived(@NonNull String type)
    {
        return getTimeList(type, mPacketReceived);
    }

    @NonNull
    private List<TimePoint> getBytesReceived(@NonNull String type)
    {
        return getTimeList(type, mBytesReceived);
    }

    @NonNull
    private List<TimePoint> getTimeList(@NonNull String type, @NonNull HashMap<String, List<TimePoint>> map)
    {
        // Creates and stores the list on first use under the map's lock, so later calls for the
        // same type append to the same list.
        synchronized (map)
        {
            List<TimePoint> list = map.get(type);
            if (null == list)
            {
                list = new ArrayList<>();
                map.put(type, list);
            }
            return list;
        }
    }

    private void purge()
    {
        removeInMap(mBytesReceived);
        removeInMap(mPacketReceived);
        removeInList(mPacketOverallReceived);
    }

    private void removeInMap(@NonNull Map<String, List<TimePoint>> map)
    {
        synchronized (map)
        {
            Set<String> keys = map.keySet();
            for (String key : keys)
            {
                List<TimePoint> list = map.get(key);
                removeInList(list);
            }
        }
    }

    /**
     * Removes expired points from the front only and stops at the first point that is recent
     * enough, since later points are newer.
     */
    private void removeInList(@NonNull List<TimePoint> list)
    {
        int i = 0;
        boolean stop = false;
        long maximum_in_past = System.currentTimeMillis() - MAXIMUM_DIFFERENCE_MS;
        while (i < list.size() && stop == false)
        {
            if (list.get(i).getTime() < maximum_in_past)
                list.remove(i);
            else
            {
                i++;
                stop = true;
            }

        }
    }

    private void checkUserState()
    {
        boolean isDisconnected = isDisconnected();
        boolean isFluctuating = isFluctuating();

        // A null result means the state stays as it is and no event is posted.
        LocalStatsUserTypes new_type = currentType.next(isDisconnected, isFluctuating);
        if (null != new_type)
        {
            LocalStatsUserTypes current = currentType;
            // currentType is updated before posting, so subscribers calling getCurrentType already
            // see the new state.
            currentType = new_type;

            EventBus.getDefault().post(new LocalStatsUserChangeEvent(mUserId, this, current, new_type));
        }
    }
}
