package com.selsavio.cordage.updater;

public abstract class UpdateTask
{
}
