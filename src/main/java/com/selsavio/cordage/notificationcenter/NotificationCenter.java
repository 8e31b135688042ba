package com.selsavio.cordage.notificationcenter;

public class NotificationCenter
{
}
