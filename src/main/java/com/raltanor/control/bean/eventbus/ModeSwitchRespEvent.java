/*
 * Has no fields or methods, so an instance carries nothing beyond its type.
 */
package com.raltanor.control.bean.eventbus;

public class ModeSwitchRespEvent
{
}
