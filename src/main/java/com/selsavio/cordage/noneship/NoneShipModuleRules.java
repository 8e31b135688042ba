package com.selsavio.cordage.noneship;

public class NoneShipModuleRules {
}
