package com.selsavio.cordage.email;

public enum TemplateVariable
{
}
