package com.selsavio.cordage.email;

public class EmailSendActionFactoryProvider
{
}
