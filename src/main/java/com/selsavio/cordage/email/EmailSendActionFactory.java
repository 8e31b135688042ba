package com.selsavio.cordage.email;

public interface EmailSendActionFactory
{
}
