package com.tridium.cloudLink.msg;

import com.tridium.cloudLink.ICloudLinkMessageHandler;

import javax.baja.schedule.BAbstractSchedule;

public interface IExportScheduleHandler extends ICloudLinkMessageHandler<Void>
{
    static String getOperationId()
    {
        return "exportSchedule";
    }

    int add(BAbstractSchedule schedule);
}
