package com.calvofen.sdk.services.localstats;

import android.support.annotation.Nullable;

public enum LocalStatsUserTypes
{
    /**
     * Initial state, before any state change
     */
    DEFAULT,

    CONNECTING,
    CONNECTED,

    /**
     * we have some disconnected and connected part
     */
    FLUCTUATES,

    /**
     * disconnected, nothing arrives anymore. Will go back to CONNECTING or CONNECTED once we have some flow again
     */
    DISCONNECTED;

    /**
     * Returns null when the state does not change. Except from DISCONNECTED, a disconnected flow
     * always wins over a fluctuating one.
     */
    @Nullable
    public LocalStatsUserTypes next(boolean isDisconnected, boolean isFluctuating)
    {
        switch (this)
        {
            case CONNECTING:
            case FLUCTUATES:
                if (isDisconnected)
                    return DISCONNECTED;
                else
                {
                    if (isFluctuating == false) return CONNECTED;
                    else return null;
                }

            case CONNECTED:
                if (isDisconnected)
                    return DISCONNECTED;
                else
                {
                    if (isFluctuating == true) return FLUCTUATES;
                    else return null;
                }

            // Steady flow from DEFAULT returns null, so the state stays DEFAULT until a stall
            // occurs.
            case DEFAULT:
            default:
                if (isDisconnected)
                    return DISCONNECTED;
                else
                    return isFluctuating ? CONNECTING : null;

            case DISCONNECTED:
                // Leaves DISCONNECTED once packets grow again: to CONNECTED when steady, otherwise
                // to CONNECTING.
                return isDisconnected ? null : ((!isFluctuating) ? CONNECTED : CONNECTING);
        }
    }
}
