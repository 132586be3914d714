/*
 * Holder that pairs a status value with an expiration time and a source string; all three fields
 * are final, set once by the constructor and then only read through the getters.
 */
package com.tridium.cloudLink.msg;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;

public class PointInputResult
{
    private final BStatusValue statusValue;
    private final BAbsTime expiration;
    private final String source;

    public PointInputResult(BStatusValue statusValue, BAbsTime expiration, String source)
    {
        this.statusValue = statusValue;
        this.expiration = expiration;
        this.source = source;
    }

    public BStatusValue getStatusValue()
    {
        return statusValue;
    }

    public BAbsTime getExpiration()
    {
        return expiration;
    }

    public String getSource()
    {
        return source;
    }
}
