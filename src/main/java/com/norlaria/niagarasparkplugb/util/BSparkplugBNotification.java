/*
 * Declares a Niagara notification type, registered through Sys.loadType, plus two public static
 * string keys whose values equal their own field names.
 */
package com.norlaria.niagarasparkplugb.util;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNotification;

@NiagaraType
public class BSparkplugBNotification extends BNotification
{
	////////////////////////////////////////////////////////////////
	// Static Fields
	////////////////////////////////////////////////////////////////

	/**
	 * Type Declaration
	 * The type for this instance.
	 */
	public Type getType() { return TYPE; }
	/**
	 * TYPE is loaded from this class so that getType reports the registered notification type.
	 */
	public static final Type TYPE = Sys.loadType(BSparkplugBNotification.class);
	
	public static String refreshNotif = "refreshNotif";
	public static String strNotifyType = "strNotifyType";
}
