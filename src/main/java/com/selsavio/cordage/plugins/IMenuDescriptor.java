package com.selsavio.cordage.plugins;

/**
 * A menu entry a plugin hands to the host program: its title, its action and the modules it
 * applies to are up to the implementing class.
 */
public interface IMenuDescriptor {
}
