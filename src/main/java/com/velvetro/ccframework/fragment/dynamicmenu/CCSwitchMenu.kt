/*
 * Subclasses the list menu screen without changing any of its behaviour.
 */
package com.velvetro.ccframework.fragment.dynamicmenu

class CCSwitchMenu : CCFragListMenu()
