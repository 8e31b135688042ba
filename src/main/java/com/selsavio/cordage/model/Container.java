package com.selsavio.cordage.model;

public class Container extends DatabaseModelEntry<Container> {
}
