package com.selsavio.cordage.updater;

public interface CoreUpdater
{
}
