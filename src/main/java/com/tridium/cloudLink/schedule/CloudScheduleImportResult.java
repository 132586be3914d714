package com.tridium.cloudLink.schedule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CloudScheduleImportResult
{
    public CloudScheduleImportResult()
    {
        this.status = "";
        this.messages = new ArrayList<>();
    }

    public CloudScheduleImportResult(String status)
    {
        this.status = status;
        this.messages = new ArrayList<>();
    }

    public CloudScheduleImportResult(String status, String message)
    {
        this.status = status;
        this.messages = new ArrayList<>();
        this.messages.add(message);
    }

    public CloudScheduleImportResult(String status, List<String> messages)
    {
        this.status = status;
        this.messages = messages;
    }

    public String getStatus()
    {
        return status;
    }

    public List<String> getMessages()
    {
        return messages;
    }
    
    public void setStatus(String status)
    {
        this.status = status;
    }
    
    public void setMessages(List<String> messages)
    {
        this.messages = messages;
    }
    
    public boolean addMessage(String message)
    {
        if (message == null || messages == null)    return false;
        
        this.messages.add(message);
        return true;
    }
    
    public boolean addAll(Collection<String> stringCollection)
    {
        if (stringCollection == null || messages == null)   return false;
        
        this.messages.addAll(stringCollection);
        return true;
    }
    
    public boolean isSuccessful()
    {
        return "Success".equals(status);
    }

    public static final CloudScheduleImportResult DEFAULT = new CloudScheduleImportResult();
    public static final CloudScheduleImportResult EXCEPTION = new CloudScheduleImportResult("Exception");
    public static final CloudScheduleImportResult SUCCESS = new CloudScheduleImportResult("Success");

    private String status;
    private List<String> messages;
}
