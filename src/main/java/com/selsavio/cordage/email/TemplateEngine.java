package com.selsavio.cordage.email;

public class TemplateEngine
{
}
